/*
 * Robolectric tests for TripTelemetryAnalyzer over the real TripLogRepository. A two-minute
 * synthetic drive is logged as encoded replies, analysed into a report, then saved and read back.
 * Logs that are empty, hold only error replies, or span under a second must give null.
 */
package com.pelraria.hybriddash.analytics

import android.app.Application
import com.pelraria.hybriddash.logging.LogEntry
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ObdResponseCodec
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TripTelemetryAnalyzerTest {
    private val repository = TripLogRepository(RuntimeEnvironment.getApplication())

    @Test
    fun loggedTripBecomesASavedReport() = runBlocking {
        // The clock lambda reads this variable, so the transport's simulated state moves exactly
        // with the loop's seconds.
        var now = 0L
        val transport = SyntheticTransport(clock = { now })
        transport.connect()
        val sessionId = repository.startSession(now)
        var maxSpeed = 0
        // Two minutes of the synthetic cycle, polled once a second and logged as the app logs it.
        for (second in 0..120) {
            now = second * 1_000L
            // The maximum is taken with the same rounding the test expects of report.vMax.
            maxSpeed = maxOf(maxSpeed, transport.currentSimulatedState().speedKmh.roundToInt())
            val entries = listOf("010D", "010C", "0105", "0110", "0142").map {
                // Each reply is encoded to the text form stored in the log before it is appended.
                LogEntry(now, it, ObdResponseCodec.encode(transport.sendCommand(it)))
            }
            repository.appendSamples(sessionId, entries)
        }
        val end = transport.currentSimulatedState()

        val report = TripTelemetryAnalyzer().analyze(repository.loadSessionEntries(sessionId))!!
        assertEquals(120L, report.durationSeconds)
        assertEquals(maxSpeed, report.vMax)
        assertEquals(end.coolantTempC, report.coolantEnd)
        assertEquals(end.controlModuleVoltage, report.v12End!!, 0.001)
        assertTrue(report.distanceKm > 0.3 && report.fuelLiters > 0.0 && report.evTimePct > 0.0)

        val entity = report.toEntity(sessionId, now)
        val reportId = repository.saveTripReport(entity)
        // The saved entity must read back unchanged except for the id the repository assigns.
        assertEquals(listOf(entity.copy(id = reportId)), repository.listTripReports())
    }

    @Test
    fun logsWithoutUsableDataGiveNoReport() {
        val analyzer = TripTelemetryAnalyzer()
        assertNull(analyzer.analyze(emptyList()))
        assertNull(analyzer.analyze(listOf(LogEntry(0, "010D", "NO DATA"), LogEntry(5_000, "010D", "TIMEOUT"))))
        // Even two valid speed replies give null when they are only 900 ms apart.
        assertNull(analyzer.analyze(listOf(LogEntry(0, "010D", "7E8 03 41 0D 32"), LogEntry(900, "010D", "7E8 03 41 0D 32"))))
    }
}
