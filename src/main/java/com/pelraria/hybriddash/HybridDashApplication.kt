/*
 * At app start, starts the door-lock coordinator, then collects trip-end events and queues one
 * background report job per ended session. It then forces the Bluetooth transport and tries to
 * start the OBD foreground service. All long-running work shares one application-wide coroutine
 * scope that is never cancelled.
 */
package com.pelraria.hybriddash

import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelraria.hybriddash.analytics.TripReportWorker
import com.pelraria.hybriddash.comfort.DoorLockAccessCoordinator
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.TransportType
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.service.ObdForegroundService
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp
class HybridDashApplication : Hilt_HybridDashApplication() {

    @Inject lateinit var vehicleRepository: VehicleRepository
    @Inject lateinit var transportPreferences: TransportPreferences
    @Inject lateinit var doorLockAccessCoordinator: DoorLockAccessCoordinator

    /**
     * SupervisorJob keeps a failure in one child, such as the trip-end collector, from cancelling
     * the coordinator's work in the same scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        doorLockAccessCoordinator.start(applicationScope)
        // Ogni fine viaggio accoda la generazione del report.
        applicationScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED runs this coroutine on the onCreate thread up to its first suspension,
            // so collection begins before the service is started below.
            vehicleRepository.tripEnded.collect { sessionId -> enqueueTripReport(sessionId) }
        }
        // Avvia sempre il foreground service, con trasporto sempre Bluetooth.
        transportPreferences.transportType = TransportType.BLUETOOTH
        // A failed start is only logged, so onCreate still finishes and the app runs without the
        // service.
        try {
            startForegroundService(
                Intent(this, ObdForegroundService::class.java),
            )
        } catch (e: Exception) {
            Log.w("HybridDashApp", "Impossibile avviare ObdForegroundService da Application.onCreate: ${e.message}")
        }
    }

    /**
     * Each call enqueues a new, non-unique request, so a repeated session ID yields a second
     * report job.
     */
    private fun enqueueTripReport(sessionId: Long) {
        val request = OneTimeWorkRequestBuilder<TripReportWorker>()
            .setInputData(workDataOf("SESSION_ID" to sessionId))
            .apply {
                // Below Android 12 the request is left as ordinary, non-expedited work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Prova expedited, ma se la quota è esaurita
                    // degrada a normale.
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .build()
        WorkManager.getInstance(this).enqueue(request)
    }
}
