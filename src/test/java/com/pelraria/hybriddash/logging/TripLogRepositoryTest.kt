/*
 * Runs the trip log repository against a Robolectric application context. It follows a session
 * through appends out of time order, CSV export and deletion together with its samples. It also
 * covers closing sessions that were never ended and rotating out sessions older than 30 days.
 */
package com.pelraria.hybriddash.logging

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TripLogRepositoryTest {
    private val repository = TripLogRepository(RuntimeEnvironment.getApplication())

    @Test
    fun sessionIsStoredListedExportedAsCsvAndDeleted() = runBlocking {
        val id = repository.startSession(1_000)
        // rpm is appended second but has the earlier timestamp, so the export has to order by time
        // rather than by insertion.
        val speed = LogEntry(1_500, "010D", "7E8 03 41 0D 32")
        val rpm = LogEntry(1_200, "010C", "7E8 04 41 0C 0D 48\n7E8 04 41 0C 0D 48")
        repository.appendSamples(id, listOf(speed, rpm))
        repository.endSession(id, 2_000)

        assertEquals(listOf(SessionEntity(id, 1_000, 2_000)), repository.listSessions())
        // Samples come back in time order, the multi-line response intact through the CSV.
        assertEquals(listOf(rpm, speed), LogCsvCodec.decode(repository.exportSessionAsCsv(id)))

        // Deleting a session removes its samples as well, so loading by the old id gives an empty
        // list.
        repository.deleteSession(id)
        assertEquals(emptyList<SessionEntity>(), repository.listSessions())
        assertEquals(emptyList<LogEntry>(), repository.loadSessionEntries(id))
    }

    @Test
    fun orphansCloseAtTheirLastSampleAndOldSessionsRotate() = runBlocking {
        val withSamples = repository.startSession(1_000)
        repository.appendSamples(withSamples, listOf(LogEntry(4_000, "010D", "NO DATA")))
        val empty = repository.startSession(5_000)
        val closed = repository.startSession(6_000)
        repository.endSession(closed, 7_000)

        // An open session is closed at its latest sample if it has one (withSamples, 4_000),
        // otherwise at its own start (empty, 5_000). The session that already ended is not
        // returned.
        assertEquals(setOf(withSamples, empty), repository.closeOrphanSessions().toSet())
        // Returns false for a session that already has an end.
        assertFalse(repository.closeOrphanSession(closed))
        assertEquals(
            mapOf(closed to 7_000L, empty to 5_000L, withSamples to 4_000L),
            repository.listSessions().associate { it.id to it.endedAtMillis },
        )

        // 30 days before this "now" falls between the second and third session.
        repository.applyRotation(nowMillis = 30L * 24 * 60 * 60 * 1000 + 5_500)
        // now − 30 days = 5_500. The first two sessions (1_000 to 4_000, and 5_000) fall before
        // it, while closed (6_000 to 7_000) falls after, whether start or end is compared.
        assertEquals(listOf(closed), repository.listSessions().map { it.id })
    }
}
