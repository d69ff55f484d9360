package com.pelraria.hybriddash.core

import android.util.Log
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val busMutex: Mutex,
) : VehicleRepository, DoorLockExecutor {
    private var activeTransport: ObdTransport? = null
    @Volatile private var activeScheduler: PollingScheduler? = null

    /**
     * Invia un comando comfort serrature con intestazione 750 (CAF disattivato) e poi
     * riporta l'adattatore a CAF attivo e all'intestazione 7E0 della ECU motore.
     *
     * Dopo il ripristino lo scheduler viene notificato via invalidateBusConfiguration(),
     * senza rilasciare il mutex del bus nel frattempo.
     */
    private suspend fun sendDoorComfortCommand(payload: String): Boolean = busMutex.withLock {
        val transport = activeTransport ?: return@withLock false
        if (transport.connectionState.value != ConnectionState.Connected) return@withLock false
        if (isLicenseBlocked() || isTrialBlocked()) return@withLock false
        // Early returns inside this try still pass through finally, so a rejected ATCAF0 or header
        // is followed by the restore.
        try {
            val headerReady = transport.sendCommand("ATCAF0")
            if (!isConfigAccepted(headerReady)) return@withLock false
            if (!isConfigAccepted(transport.sendCommand("ATSH 750"))) return@withLock false
            // Both NoData and an Ok reply not flagged by isComfortCommandRejected count as
            // success.
            val response = transport.sendCommand(payload)
            (response is ObdResponse.Ok &&
                !isComfortCommandRejected(response.raw)) ||
                response is ObdResponse.NoData
        } catch (exception: Exception) {
            Log.w("VehicleRepository", "Invio comando comfort serrature fallito ($payload)", exception)
            false
        } finally {
            // Ripristina SEMPRE CAF e l'intestazione ECU, poi invalida la configurazione del bus nello scheduler.
            runCatching { transport.sendCommand("ATCAF1") }
            // Each restore step is wrapped separately, so a failing ATCAF1 still lets the 7E0
            // header be sent.
            runCatching { transport.sendCommand("ATSH 7E0") }
            // This runs while busMutex is still held, so polling cannot send frames with header
            // 750 before the scheduler learns of the reset.
            activeScheduler?.invalidateBusConfiguration()
        }
    }
}
