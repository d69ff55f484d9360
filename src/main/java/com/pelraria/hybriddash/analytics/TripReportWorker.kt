/*
 * Runs after a logging session to turn its stored log entries into a trip report. It takes the
 * session id from the input data and gets the log repository and display preferences from the
 * app's singleton component. The entries go through TripTelemetryAnalyzer. Sessions with no report
 * or too short a trip are deleted. Otherwise the report is saved and a notification is shown.
 */
package com.pelraria.hybriddash.analytics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.logging.TripLogRepository
import dagger.hilt.android.EntryPointAccessors

class TripReportWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val KEY_SESSION_ID = "SESSION_ID"
        const val MIN_TRIP_DISTANCE_KM = 0.3
    }

    override suspend fun doWork(): Result {
        val sessionId = inputData.getLong(KEY_SESSION_ID, -1L)
        // A missing id reads back as the -1 default and fails the work, since every repository
        // call below needs it.
        if (sessionId == -1L) return Result.failure()

        val entryPoint = EntryPointAccessors.fromApplication(
            applicationContext,
            TripReportWorkerEntryPoint::class.java
        )

        // With the report turned off, the session is left untouched and the work still succeeds.
        if (!entryPoint.displayPreferences().showTripReport) {
            return Result.success()
        }

        val repository = entryPoint.tripLogRepository()
        val entries = repository.loadSessionEntries(sessionId)

        val analyzer = TripTelemetryAnalyzer()
        val report = analyzer.analyze(entries)

        if (report == null) {
            repository.deleteSession(sessionId)
            return Result.success()
        }

        // A trip under MIN_TRIP_DISTANCE_KM, such as 0.25 km, is deleted along with its log
        // entries, the same as a null report.
        if (report.distanceKm < MIN_TRIP_DISTANCE_KM) {
            repository.deleteSession(sessionId)
            return Result.success()
        }

        // The report is saved before the notification is shown and is stamped with the current
        // wall-clock time.
        val entity = report.toEntity(sessionId, System.currentTimeMillis())
        repository.saveTripReport(entity)
        TripReportNotifier.show(context, report, sessionId, entryPoint.displayPreferences().unitsFlow.value)

        return Result.success()
    }

    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface TripReportWorkerEntryPoint {
        fun tripLogRepository(): TripLogRepository
        fun displayPreferences(): DisplayPreferences
    }
}
