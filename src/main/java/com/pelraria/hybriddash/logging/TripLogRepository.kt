package com.pelraria.hybriddash.logging

import android.content.Context

/**
 * Pure data access layer for trip logging.
 *
 * It owns no BLE and no polling logic — it only persists [LogEntry] samples and reads them back;
 * this layer simply stores what it is given.
 *
 * Pass a [LogDao] directly or a [Context] to build one from [TripLogDatabase].
 */
class TripLogRepository(
    private val dao: LogDao,
) {
    /**
     * Every repository built through this constructor calls TripLogDatabase.create with the given
     * context.
     */
    constructor(context: Context) : this(TripLogDatabase.create(context).logDao())

    /** Opens a new session and returns its id. Call [endSession] when the trip stops. */
    suspend fun startSession(startedAtMillis: Long = System.currentTimeMillis()): Long =
        dao.insertSession(SessionEntity(startedAtMillis = startedAtMillis))

    /** Appends samples to a session, all stamped with the same session id. */
    suspend fun appendSamples(sessionId: Long, entries: List<LogEntry>) {
        // An empty batch returns before reaching the DAO, so it never issues an empty insert.
        if (entries.isEmpty()) return
        dao.insertSamples(
            entries.map {
                SampleEntity(
                    sessionId = sessionId,
                    timestampMillis = it.timestampMillis,
                    command = it.command,
                    response = it.response,
                )
            },
        )
    }

    /** Closes an open session by recording its end time. No-op if the session does not exist. */
    suspend fun endSession(
        sessionId: Long,
        endedAtMillis: Long = System.currentTimeMillis(),
    ) {
        // copy keeps the id and start time, so the update rewrites the same row and changes only
        // the end time.
        val session = dao.getSession(sessionId) ?: return
        dao.updateSession(session.copy(endedAtMillis = endedAtMillis))
    }

    /**
     * Closes every session still missing an end time ("orphans") by setting its end time to its
     * last sample's timestamp (or to its start time if it has no samples). Returns the ids that
     * were recovered.
     */
    suspend fun closeOrphanSessions(): List<Long> {
        val open = dao.getOpenSessions()
        // Sessions are closed one by one, not in a single transaction. If one update throws, the
        // sessions closed before it stay closed and the rest stay open.
        return open.map { session ->
            closeAtLastSample(session)
            session.id
        }
    }

    /**
     * Force-closes a single session if it is still open (orphan). Safe to call on any session:
     * it is a no-op when the session is missing or already closed. Returns `true` only when this
     * call actually closed an open session.
     */
    suspend fun closeOrphanSession(sessionId: Long): Boolean {
        val session = dao.getSession(sessionId) ?: return false
        // This check keeps a real end time from being overwritten by the last-sample time.
        if (session.endedAtMillis != null) return false
        closeAtLastSample(session)
        return true
    }

    private suspend fun closeAtLastSample(session: SessionEntity) {
        // A session with no samples gets an end time equal to its start time, so its recorded
        // duration is zero rather than the time until recovery.
        val lastSampleAt = dao.getLastSampleTimestamp(session.id) ?: session.startedAtMillis
        dao.updateSession(session.copy(endedAtMillis = lastSampleAt))
    }

    /** Lists all sessions. */
    suspend fun listSessions(): List<SessionEntity> = dao.getAllSessions()

    /** Deletes a session. */
    suspend fun deleteSession(sessionId: Long) {
        dao.deleteSession(sessionId)
    }

    /** Returns a session's samples as a CSV document. */
    suspend fun exportSessionAsCsv(sessionId: Long): String {
        val entries =
            dao.getSamplesForSession(sessionId).map {
                // This is the same mapping as in loadSessionEntries. Keep the two in step so the
                // CSV matches the in-memory entries.
                LogEntry(it.timestampMillis, it.command, it.response)
            }
        return LogCsvCodec.encode(entries)
    }

    /** Returns a session's samples as in-memory entries. */
    suspend fun loadSessionEntries(sessionId: Long): List<LogEntry> =
        dao.getSamplesForSession(sessionId).map {
            LogEntry(it.timestampMillis, it.command, it.response)
        }

    /** Persists a finished trip's aggregated report. Returns its id. */
    suspend fun saveTripReport(report: TripReportEntity): Long =
        dao.insertTripReport(report)

    /** Lists all saved trip reports. */
    suspend fun listTripReports(): List<TripReportEntity> =
        dao.getAllTripReports()

    /** Deletes one saved trip report. */
    suspend fun deleteTripReport(id: Long) {
        dao.deleteTripReport(id)
    }

    /** Deletes all saved trip reports. */
    suspend fun deleteAllTripReports() {
        dao.deleteAllTripReports()
    }

    /** Deletes sessions older than [maxAgeDays] days. */
    suspend fun applyRotation(
        maxAgeDays: Int = DEFAULT_MAX_AGE_DAYS,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        // The multiply is done in Long because MILLIS_PER_DAY is Long. The default 30 days is
        // 2,592,000,000 ms, which would overflow Int. A maxAgeDays of 0 puts the cutoff at now.
        val cutoff = nowMillis - maxAgeDays * MILLIS_PER_DAY
        dao.deleteSessionsOlderThan(cutoff)
    }

    companion object {
        const val DEFAULT_MAX_AGE_DAYS: Int = 30
        private const val MILLIS_PER_DAY: Long = 24L * 60 * 60 * 1000
    }
}
