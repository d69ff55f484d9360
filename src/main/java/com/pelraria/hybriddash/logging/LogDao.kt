/*
 * Room data access for recording sessions, the samples tied to each session by sessionId, and trip
 * reports. insertSession returns the new row id that samples must carry, and getOpenSessions finds
 * sessions whose endedAtMillis is still null. Every call is a suspend function, so it has to run
 * from a coroutine.
 */
package com.pelraria.hybriddash.logging

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface LogDao {
    @Insert
    suspend fun insertSession(session: SessionEntity): Long

    @Update
    suspend fun updateSession(session: SessionEntity)

    @Insert
    suspend fun insertSamples(samples: List<SampleEntity>)

    /**
     * Samples that share a timestamp come back in ascending id order, so the order is stable from
     * one read to the next.
     */
    @Query(
        "SELECT * FROM samples WHERE sessionId = :sessionId ORDER BY timestampMillis, id"
    )
    suspend fun getSamplesForSession(sessionId: Long): List<SampleEntity>

    @Query("SELECT * FROM sessions ORDER BY startedAtMillis DESC")
    suspend fun getAllSessions(): List<SessionEntity>

    /**
     * Returns null when the session has no samples, because MAX over zero rows yields NULL.
     */
    @Query("SELECT MAX(timestampMillis) FROM samples WHERE sessionId = :sessionId")
    suspend fun getLastSampleTimestamp(sessionId: Long): Long?

    @Query("SELECT * FROM sessions WHERE id = :sessionId")
    suspend fun getSession(sessionId: Long): SessionEntity?

    @Query("SELECT * FROM sessions WHERE endedAtMillis IS NULL")
    suspend fun getOpenSessions(): List<SessionEntity>

    @Insert
    suspend fun insertTripReport(report: TripReportEntity): Long

    @Query("SELECT * FROM trip_reports ORDER BY generatedAtMillis DESC")
    suspend fun getAllTripReports(): List<TripReportEntity>

    @Query("DELETE FROM sessions WHERE id = :sessionId")
    suspend fun deleteSession(sessionId: Long)

    /**
     * This also empties samples, through the cascading foreign key declared on SampleEntity.
     */
    @Query("DELETE FROM sessions")
    suspend fun deleteAllSessions()

    @Query("DELETE FROM trip_reports WHERE id = :id")
    suspend fun deleteTripReport(id: Long)

    @Query("DELETE FROM trip_reports")
    suspend fun deleteAllTripReports()

    // I campioni delle sessioni eliminate vengono rimossi in cascata dalla foreign key.
    @Query("DELETE FROM sessions WHERE startedAtMillis < :cutoffMillis")
    suspend fun deleteSessionsOlderThan(cutoffMillis: Long)
}
