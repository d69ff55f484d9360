package com.pelraria.hybriddash.core

import android.util.Log
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import java.util.Optional
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val transportFactory: ObdTransportFactory,
    private val licenseGate: Optional<@JvmSuppressWildcards ProLicenseGate>,
    @AccessAllowedGate @Volatile private var accessAllowedGate: () -> Boolean,
) : VehicleRepository, DoorLockExecutor {

    private val _snapshot = MutableStateFlow(VehicleSnapshot.EMPTY)

    private val _diagnostics = MutableStateFlow(VehicleDiagnostics())

    /**
     * Mutex della linea seriale OBD: un comando alla volta.
     */
    private val busMutex = Mutex()

    @Volatile private var activeScheduler: PollingScheduler? = null

    @Volatile private var activeSessionId: Long? = null

    private var activeTransport: ObdTransport? = null

    @Volatile private var awaitingDataForNewSession = false

    @Volatile private var discoveryActive = false

    /** Risultato dell'ultima identificazione riuscita. */
    @Volatile private var identifiedFingerprint: VehicleFingerprint? = null

    @Volatile private var isStartingOrRunning = false

    @Volatile private var lastValidDataMillis = 0L

    private var pollingJob: Job? = null

    /** Tentativi di identificazione VIN via OBD. */
    private var vinAttempts = 0

    private var watchdogJob: Job? = null

    private suspend fun identifyVehicle(transport: ObdTransport, gate: ProLicenseGate) {
        // A failing VIN request is treated like a non-OK response; the attempt still counts toward
        // the fallback threshold.
        val vinResponse = try {
            // The VIN request goes through busMutex so it never interleaves with other commands on
            // the serial line.
            busMutex.withLock {
                transport.sendCommand("0902")
            }
        } catch (_: Throwable) {
            null
        }
        val vin = (vinResponse as? ObdResponse.Ok)?.let { StandardPid.decodeVin(it.raw) }
        vinAttempts++
        // Senza VIN valido, dal terzo tentativo si ripiega sull'indirizzo dell'adattatore.
        val fingerprint = vin?.let { VehicleFingerprint.fromVin(it) } ?: run {
            val mac = transportFactory.selectedAdapterAddress
            // Without a decoded VIN, the adapter address is used only from the third attempt
            // onward (vinAttempts >= 3); before that, or with no selected adapter, the method
            // returns without identifying anything.
            if (vinAttempts >= 3 && mac != null) VehicleFingerprint.fromAdapterAddress(mac) else null
        } ?: return
        identifiedFingerprint = fingerprint
        gate.onVehicleIdentified(fingerprint)
    }

    /**
     * Licenza PRO: trasporti reali non autorizzati (licenza bloccata).
     * Gate assente o trasporto simulato → nessun blocco.
     */
    private fun isLicenseBlocked(): Boolean {
        // An absent gate never blocks; simulated transports are also exempt.
        val gate = licenseGate.orElse(null) ?: return false
        return !isSimulatedTransport() && !gate.accessAllowed
    }

    /**
     * Fase trial: senza accesso pubblica la schermata di attesa e, dopo una breve pausa, ritorna true.
     */
    private suspend fun checkTrialAccess(transport: ObdTransport): Boolean {
        if (!isTrialBlocked()) return false
        _snapshot.value = VehicleSnapshot.EMPTY.copy(
            timestampMillis = System.currentTimeMillis(),
            connectionState = transport.connectionState.value,
            licenseBlockedReason = null,
            licenseBlocked = false,
            trialWaiting = true,
        )
        // Refreshing lastValidDataMillis keeps the 60 s watchdog from ending the session while the
        // trial screen is shown.
        lastValidDataMillis = System.currentTimeMillis()
        // Returning true after one second lets the caller retry without looping tightly while
        // access is denied.
        delay(1000L)
        return true
    }

    /**
     * Accesso trial negato su trasporto reale; i trasporti simulati sono esclusi.
     */
    private fun isTrialBlocked(): Boolean = !isSimulatedTransport() && !accessAllowedGate()

    /**
     * Nessun dato OBD valido da oltre 60 s → fine del viaggio:
     * chiude la sessione con l'ultimo timestamp valido e arma [awaitingDataForNewSession] per il prossimo.
     */
    private suspend fun endSessionIfNoData() {
        if (activeSessionId == null) return
        // The session is closed with the last valid data timestamp, not the current time, so the
        // trip ends when data stopped arriving.
        val sinceMillis = lastValidDataMillis
        if (System.currentTimeMillis() - sinceMillis < 60_000L) return
        Log.i("VehicleRepository", "nessun dato valido da 60s: fine del viaggio (SPEC §9.4)")
        // Set before closing so the next valid data opens a new session instead of continuing this
        // one.
        awaitingDataForNewSession = true
        endActiveSession(endedAtMillis = sinceMillis)
    }

    /**
     * Errore definitivo per questa configurazione: ferma il polling, chiude la sessione
     * e pubblica lo stato [ConnectionState.Error] col messaggio.
     */
    private suspend fun stopPollingForPermanentError(message: String) {
        Log.e("VehicleRepository", "polling fermato, errore permanente per questa configurazione: $message")
        // Cleared first so that nothing started afterwards sees the repository as running while it
        // is being torn down.
        isStartingOrRunning = false
        watchdogJob?.cancel()
        watchdogJob = null
        activeTransport?.disconnect()
        activeTransport = null
        // Fine del viaggio anche su errore, senza attendere il watchdog dei 60s.
        endActiveSession()
        pollingJob = null
        activeScheduler = null
        discoveryActive = false
        _diagnostics.value = _diagnostics.value.copy(lastError = message)
        // License and trial flags are cleared so the error state is the only one shown.
        _snapshot.value = _snapshot.value.copy(
            connectionState = ConnectionState.Error(message),
            licenseBlocked = false,
            trialWaiting = false,
        )
    }

}
