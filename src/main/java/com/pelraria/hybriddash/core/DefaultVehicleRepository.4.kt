package com.pelraria.hybriddash.core

import android.util.Log
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.ble.BleObdTransport
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.obd.wifi.WifiObdTransport
import java.util.Optional
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

@Singleton
class DefaultVehicleRepository internal constructor(

    private val tripLogRepository: TripLogRepository,

    private val hybridMetricEngine: HybridMetricEngine,

    private val scoringEngine: ScoringEngine,

    initialSnapshot: VehicleSnapshot,

    initialDiagnostics: VehicleDiagnostics,

    private val bleTransportFactory: (String) -> com.pelraria.hybriddash.obd.ble.BleObdTransport = ::BleObdTransport,

    private val wifiTransportFactory: (String, Int) -> com.pelraria.hybriddash.obd.wifi.WifiObdTransport = ::WifiObdTransport,
    private val pollingSchedulerFactory: (
        com.pelraria.hybriddash.obd.ObdTransport,
        com.pelraria.hybriddash.obd.pid.PidRegistry,
    ) -> PollingScheduler =
        { transport, registry -> PollingScheduler(transport = transport, registry = registry) },

    private val dtcRepo: DtcRepository,

    private val licenseGate: Optional<ProLicenseGate>,

    private val doorLockController: DoorLockController,
) : VehicleRepository, DoorLockExecutor {

    private val _snapshot: MutableStateFlow<VehicleSnapshot> = MutableStateFlow(initialSnapshot)

    private val _diagnostics: MutableStateFlow<VehicleDiagnostics> = MutableStateFlow(initialDiagnostics)

    // Carries the id of each ended session.
    private val _tripEnded = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    // SupervisorJob keeps one failing child, such as the watchdog, from cancelling polling or
    // restarts.
    private val scope: kotlinx.coroutines.CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var pollingJob: kotlinx.coroutines.Job? = null

    @Volatile private var lastLoopIterationMillis: Long = 0L

    private var activeTransport: ObdTransport? = null

    @Volatile private var activeScheduler: PollingScheduler? = null

    private var activeSessionRestoredData: Boolean = false

    @Volatile private var lastKnownSpeedKmh: Int? = null

    @Volatile private var lastFuelLevelPercent: Int? = null

    @Volatile private var lastTemperaturesHashCode: Int = 0

    @Volatile private var lastFaultCodesHashCode: Int = 0

    private var activeRestoredRegistry: com.pelraria.hybriddash.obd.pid.PidRegistry? = null

    @Volatile private var isStartingOrRunning: Boolean = false

    @Volatile private var discoveryActive: Boolean = false

    @Volatile private var activeSessionId: Long? = null

    @Volatile private var awaitingDataForNewSession: Boolean = false

    private var watchdogJob: kotlinx.coroutines.Job? = null

    private val sessionMutex: kotlinx.coroutines.sync.Mutex = Mutex()

    private val lifecycleMutex: kotlinx.coroutines.sync.Mutex = Mutex()

    @Volatile private var identifiedFingerprint: VehicleFingerprint? = null

    private var vinAttempts = 0

    /**
     * Called when Android Auto disconnects: the active trip session is ended
     * only if the vehicle is standing still (speed of at most 5 km/h).
     */
    override suspend fun onCarDisconnected() {
        lifecycleMutex.withLock {
            // Falls back to the last known speed when the snapshot has none, and to 0 when neither
            // is known, so an unknown speed ends the session.
            val speed = _snapshot.value.speedKmh ?: lastKnownSpeedKmh ?: 0
            if (speed > 5) {
                Log.w(TAG, "Android Auto disconnesso ma veicolo ancora in marcia ($speed km/h): sessione non interrotta")
                return
            }
            Log.i(TAG, "Android Auto disconnesso con veicolo fermo: conclusione immediata della sessione di viaggio")
            // Set before ending the session so the next incoming data starts a fresh session
            // instead of reviving the ended one.
            awaitingDataForNewSession = true
            endActiveSession()
            _snapshot.value = VehicleSnapshot.EMPTY
        }
    }

    /**
     * Ends the given session: the live one goes through the normal end path,
     * any other is closed in the trip log and announced on `_tripEnded`.
     */
    override suspend fun endSessionManually(sessionId: Long) {
        val live = activeSessionId
        // The live session takes the normal end path outside sessionMutex, since endActiveSession
        // handles its own state.
        if (live != null && sessionId == live) {
            awaitingDataForNewSession = true
            endActiveSession()
            return
        }
        val closed = sessionMutex.withLock {
            // Rechecked under the mutex: if the session became live meanwhile, it is not closed as
            // an orphan and nothing is emitted.
            if (activeSessionId == sessionId) return@withLock false
            tripLogRepository.closeOrphanSession(sessionId)
        }
        // Emitted outside the lock; extraBufferCapacity = 1 lets one event pass even with a slow
        // collector.
        if (closed) _tripEnded.emit(sessionId)
    }

    private suspend fun stopInternal() {
        isStartingOrRunning = false
        // The transport is disconnected first so reads in the polling loop fail fast and
        // cancelAndJoin below does not hang on I/O.
        activeTransport?.disconnect()
        pollingJob?.cancelAndJoin()
        watchdogJob?.cancelAndJoin()
        pollingJob = null
        watchdogJob = null
        activeTransport = null
        activeScheduler = null
        discoveryActive = false
        // Runs after the jobs are joined, so no polling iteration can write into a session that is
        // being ended.
        endActiveSession()
        awaitingDataForNewSession = false
        identifiedFingerprint = null
        vinAttempts = 0
        licenseGate.ifPresent { it.onVehicleDisconnected() }

        // After this, door lock requests no longer reach this transport.
        doorLockController.detachExecutor()

        // Snapshot and diagnostics are cleared last, after every job that could publish into them
        // has stopped.
        _snapshot.value = VehicleSnapshot.EMPTY
        _diagnostics.value = VehicleDiagnostics.EMPTY
    }

    /**
     * Detects when the ELM327 seems "connected" but the polling loop shows
     * no signs of life: forces a restart after more than 10s without progress.
     */
    private suspend fun watchdog() {
        while (coroutineContext.isActive) {
            delay(2_000)
            val state = activeTransport?.connectionState?.value

            // CONTESTO: Il watchdog monitora la "salute" del loop confrontandolo con i limiti operativi
            if (state != ConnectionState.Connected) {
                // While the link is not Connected the timestamp is kept fresh, so a reconnect that
                // takes longer than 10s does not count as a stalled loop once the state turns
                // Connected.
                lastLoopIterationMillis = System.currentTimeMillis() // Sospendi il controllo durante i riavvii
                continue
            }

            val elapsed = System.currentTimeMillis() - lastLoopIterationMillis
            // With the 2s tick, a stall is detected between 10s and about 12s after the last loop
            // iteration.
            if (elapsed > 10_000) {
                // The restart is launched on the repository scope rather than run inline, because
                // restart cancels and joins watchdogJob and would otherwise wait on itself; the
                // loop breaks so this watchdog never fires twice.
                scope.launch { restart() }
                break
            }
        }
    }

    override fun beginDiscoverySession(): DiscoverySession? {
        val transport = activeTransport ?: return null

        // Only opens when a transport exists; otherwise null is returned and the flag stays
        // untouched.
        discoveryActive = true

        return DiscoverySessionHandle(transport, this)
    }

    override fun endDiscoverySession() {
        discoveryActive = false

        // The bus may have been reconfigured by raw discovery commands, so the scheduler is told
        // to set it up again.
        activeScheduler?.invalidateBusConfiguration()
    }

    override suspend fun executeLock(): Boolean =
        sendDoorComfortCommand("4005301100800000")

    override suspend fun executeUnlock(): Boolean =
        sendDoorComfortCommand("4005301100400000")

    private companion object { private const val TAG = "VehicleRepository" }

}

private class DiscoverySessionHandle(

    private val transport: com.pelraria.hybriddash.obd.ObdTransport,

    private val repository: DefaultVehicleRepository,
) : DiscoverySession {

    private var closed = false

    override suspend fun send(obdString: String) {
        transport.send(obdString)
    }

    /**
     * Runs on Dispatchers.Default so the polling wait with delay(50) never blocks the caller's
     * thread; the whole read is bounded by timeoutMillis and yields null when no ">" prompt
     * arrives in time.
     */
    override suspend fun read(timeoutMillis: Long): String? = withContext(Dispatchers.Default) {
        withTimeoutOrNull(timeoutMillis) {
            val buffer = StringBuilder()
            while (true) {
                val chunk = transport.readLine()
                if (chunk == null) delay(50) else buffer.append(chunk)

                // The ELM327 prompt ">" marks the end of a reply, so chunks are accumulated until
                // it shows up anywhere in the buffer, even mid-chunk.
                if (buffer.indexOf(">") >= 0) return@withTimeoutOrNull buffer.toString()
            }
            @Suppress("UNREACHABLE_CODE")
            null
        }
    }



    override fun close() {
        // Makes close idempotent so endDiscoverySession runs at most once per handle.
        if (closed) return
        closed = true
        repository.endDiscoverySession()
    }

}
