package com.pelraria.hybriddash.core

import android.util.Log
import com.pelraria.hybriddash.core.calc.BrakeRestZeroTracker
import com.pelraria.hybriddash.core.calc.ConsumptionConfig
import com.pelraria.hybriddash.core.calc.ConsumptionHistory
import com.pelraria.hybriddash.core.calc.ConsumptionInput
import com.pelraria.hybriddash.core.calc.EngineWarmupStage
import com.pelraria.hybriddash.core.calc.EngineWarmupStageClassifier
import com.pelraria.hybriddash.core.calc.EvPercentageAccumulator
import com.pelraria.hybriddash.core.calc.FrictionBrakeClassifier
import com.pelraria.hybriddash.core.calc.InstantConsumption
import com.pelraria.hybriddash.core.calc.InstantConsumptionCalculator
import com.pelraria.hybriddash.core.calc.InstantConsumptionSmoother
import com.pelraria.hybriddash.core.calc.SpeedResolver
import com.pelraria.hybriddash.core.calc.ThermalPowerEstimator
import com.pelraria.hybriddash.core.calc.TripAccumulator
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.logging.LogEntry
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdResponseCodec
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.obd.bluetooth.BluetoothTransport
import com.pelraria.hybriddash.obd.replay.ReplayTransport
import com.pelraria.hybriddash.obd.scheduler.PollPriority
import com.pelraria.hybriddash.obd.scheduler.PollTarget
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.pids.PidDefinitionFile
import com.pelraria.hybriddash.pids.PidPriority
import java.util.Optional
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Singleton repository that owns the OBD session, the polling scheduler and the flows the UI
 * observes, and that also serves as the executor for door-lock commands.
 */
@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val transportFactory: ObdTransportFactory,
    private val pidDefinitionsHolder: PidDefinitionsHolder,
    private val tripLogRepository: TripLogRepository,
    private val consumptionPreferences: ConsumptionPreferences,
    private val persistentFuelTotalizer: PersistentFuelTotalizer,
    private val vehicleBackgroundPreferences: VehicleBackgroundPreferences,
    private val doorLockController: DoorLockController,
    private val displayPreferences: DisplayPreferences,
    private val tripWakeLock: TripWakeLock,
    // Free: assente, nessun gate di licenza.
    private val licenseGate: java.util.Optional<ProLicenseGate> = java.util.Optional.empty(),
) : com.pelraria.hybriddash.core.VehicleRepository,
    com.pelraria.hybriddash.core.comfort.DoorLockExecutor {

    /**
     * Volatile because this is read from coroutines on the Default dispatcher while start and stop
     * replace it.
     */
    @Volatile private var activeScheduler: PollingScheduler? = null

    @Volatile private var activeSessionId: Long? = null

    /**
     * Kept next to activeSessionId so that the session id alone does not have to tell a real
     * session from a simulated one.
     */
    @Volatile private var activeSessionIsReal: Boolean = false

    private var activeTransport: ObdTransport? = null

    /**
     * Set when a session starts and cleared once data arrives, so the trip-without-data timeout
     * applies only to a fresh session.
     */
    @Volatile private var awaitingDataForNewSession = false

    /**
     * While discovery runs, the polling loop pauses and rechecks every
     * DISCOVERY_PAUSE_CHECK_MILLIS instead of using the bus.
     */
    @Volatile private var discoveryActive = false

    @Volatile private var identifiedFingerprint: VehicleFingerprint? = null

    /**
     * Guards against a second start while one session is starting or already running.
     */
    @Volatile private var isStartingOrRunning = false

    private var lastEngineLoadPercent: Int? = null

    @Volatile private var lastKnownSpeedKmh: Int? = null

    /**
     * Zero means no valid data has been received yet; timeouts measured from it are meaningful
     * only after the first update.
     */
    @Volatile private var lastValidDataMillis: Long = 0L

    private var pollingJob: Job? = null

    private var vinAttempts = 0

    private var watchdogJob: Job? = null

    init {
        // Un blocco porte automatico viene notificato al gate Pro, tranne col trasporto simulato.
        doorLockController.setAutomaticLockListener {
            // The simulated transport must not count toward the Pro gate, so only real automatic
            // locks are forwarded; in Free the Optional is empty and nothing is called.
            if (!isSimulatedTransport()) {
                licenseGate.ifPresent { it.onAutomaticLock() }
            }
        }
    }

    /** Scope runtime con SupervisorJob sul dispatcher Default. */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Empty placeholder used until real definitions are loaded, so reads never see null.
     */
    private var activeDefinitions: PidDefinitionFile = PidDefinitionFile("", 1, emptyList())

    /**
     * sessionMutex, lifecycleMutex and busMutex are separate so that bus access can be serialised
     * without blocking start and stop.
     */
    private val sessionMutex = Mutex()

    /**
     * Defaults to allowing access until a caller installs a gate; it is volatile because it is
     * swapped at runtime.
     */
    @Volatile private var accessAllowedGate: () -> Boolean = { true }

    /**
     * Initialised to the construction time so the watchdog does not report a stall before the
     * first loop iteration.
     */
    @Volatile private var lastLoopIterationMillis: Long = System.currentTimeMillis()

    private val consumptionSmoother = InstantConsumptionSmoother()

    private val tripAccumulator = TripAccumulator()

    private val evAccumulator = EvPercentageAccumulator()

    private val consumptionHistory = ConsumptionHistory()

    private val brakeRestZeroTracker = BrakeRestZeroTracker()

    /**
     * Warm-up starts from S0 on each new repository instance.
     */
    private var engineWarmupStage: EngineWarmupStage = EngineWarmupStage.S0

    private val _snapshot = MutableStateFlow(VehicleSnapshot.EMPTY)
    override val snapshot: StateFlow<VehicleSnapshot> = _snapshot.asStateFlow()

    private val _diagnostics = MutableStateFlow(VehicleDiagnostics.EMPTY)
    override val diagnostics: StateFlow<VehicleDiagnostics> = _diagnostics.asStateFlow()

    /**
     * One extra buffer slot lets a trip-end id be emitted without suspending even when no
     * collector is ready.
     */
    private val _tripEnded = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    override val tripEnded: SharedFlow<Long> = _tripEnded.asSharedFlow()

    private val lifecycleMutex = Mutex()

    internal val busMutex = Mutex()

    override fun setAccessAllowedGate(gate: () -> Boolean) {
        accessAllowedGate = gate
    }

    /** Avvia la sessione sotto il lock del ciclo di vita. */
    override suspend fun start() {
        // start and stop share lifecycleMutex, so concurrent calls run one after another.
        lifecycleMutex.withLock { startInternal() }
    }

    override suspend fun stop() {
        lifecycleMutex.withLock { stopInternal() }
    }

    override suspend fun restart() {
        // Stop and start run under one lock hold, so no other lifecycle call can slip in between
        // them.
        lifecycleMutex.withLock { stopInternal(); startInternal() }
    }

    // Point d'entrée privé : suppose que le mutex est déjà acquis.
    private suspend fun startInternal() {
        // Caller must already hold lifecycleMutex; these two checks make a second start a no-op
        // while one is starting or running.
        if (isStartingOrRunning) return
        if (pollingJob?.isActive == true) return
        isStartingOrRunning = true
        try {
            doorLockController.attachExecutor(this)

            val transport = transportFactory.create()
            // Stored before connect, so the transport is already held if connect throws.
            activeTransport = transport
            transport.connect()

            // Reset before the session opens so a flag left from an earlier connection does not
            // carry over.
            awaitingDataForNewSession = false
            startSessionIfNeeded(transport)

            // Read once; the scheduler's dynamic targets come from this snapshot, not later
            // changes.
            val definitions = pidDefinitionsHolder.definitions.value
            activeDefinitions = definitions

            val scheduler = PollingScheduler(
                transport = transport,
                targets = STANDARD_POLL_TARGETS + dynamicPollTargets(definitions),
            )
            activeScheduler = scheduler

            // Seeded just before the loops launch so the watchdog measures from this start, not
            // from 0 or a previous session.
            lastLoopIterationMillis = System.currentTimeMillis()

            pollingJob = scope.launch { pollLoop(transport, scheduler) }
            watchdogJob = scope.launch { watchdog() }
        } catch (t: Throwable) {
            // Clearing the flag on any failure lets a later start try again; the throwable is
            // rethrown so the caller still sees it.
            isStartingOrRunning = false
            throw t
        }
    }

    private suspend fun startSessionIfNeeded(transport: ObdTransport) = sessionMutex.withLock {
        // Repeated calls return early here, so calling this for every incoming frame is cheap once
        // a session is open.
        if (activeSessionId != null) return@withLock
        // Nessuna nuova sessione mentre si attendono i dati o se la licenza è bloccata.
        if (awaitingDataForNewSession) return@withLock
        // Gates only the opening of a session; a session already open is not closed here when the
        // license becomes blocked.
        if (isLicenseBlocked()) return@withLock
        // Apre la sessione solo con transport connesso.
        if (transport.connectionState.value != ConnectionState.Connected) return@withLock
        // Rotazione dei log applicata PRIMA di aprire la nuova sessione.
        tripLogRepository.applyRotation()
        // Chiude eventuali sessioni rimaste aperte.
        closeOrphanSessions()
        activeSessionId = tripLogRepository.startSession()
        // Checked after startSession and the orphan close: a non-Bluetooth choice, or a synthetic
        // or replay activeTransport, marks the whole session as not real until it ends.
        activeSessionIsReal = !isSimulatedTransport()
        // Baseline sul wall-clock, non su 0.
        lastValidDataMillis = System.currentTimeMillis()
        // Wakelock tenuto finché la sessione è aperta; rilasciato in endActiveSession.
        tripWakeLock.hold()
    }

    /**
     * Chiude le sessioni rimaste aperte. Emette [_tripEnded] per ogni sessione
     * chiusa, tranne quando il transport è simulato.
     */
    private suspend fun closeOrphanSessions() {
        // Any ids returned here are older sessions, closed before startSession creates the new
        // one.
        val closed = tripLogRepository.closeOrphanSessions()
        if (closed.isNotEmpty()) {
            Log.i(TAG, "chiuse ${closed.size} sessioni rimaste aperte: $closed")
        }
        // Con transport simulato le sessioni chiuse non sono viaggi reali: nessun emit.
        if (isSimulatedTransport()) return
        // emit suspends only once the one-slot buffer is full, so a slow collector can still delay
        // the new session while the mutex is held.
        closed.forEach { sessionId -> _tripEnded.emit(sessionId) }
    }

    /** True se il transport selezionato non è Bluetooth o se quello attivo è sintetico/replay. */
    private fun isSimulatedTransport(): Boolean {
        val kind = transportFactory.selectedTransportType
        // Anything other than Bluetooth counts as simulated, whatever activeTransport holds; a
        // null activeTransport with Bluetooth counts as real.
        return kind != TransportType.BLUETOOTH ||
            activeTransport is SyntheticTransport || activeTransport is ReplayTransport
    }

    /**
     * Chiude la sessione attiva (se presente) scrivendo l'istante di fine,
     * poi azzera l'id e lo stato del viaggio.
     */
    private suspend fun endActiveSession(endedAtMillis: Long = System.currentTimeMillis()) = sessionMutex.withLock {
        // Called before the session id is read, so it runs even when no session is active.
        doorLockController.onSessionEnd()
        // License Gate Pro: notifica di fine viaggio solo per sessioni reali.
        if (activeSessionIsReal) licenseGate.ifPresent { it.onTripEnded() }
        val sessionId = activeSessionId
        if (sessionId != null) {
            tripLogRepository.endSession(sessionId, endedAtMillis)
            if (activeSessionIsReal) {
                _tripEnded.emit(sessionId)
            }
            // Cleared only after endSession and the emit, so a later startSessionIfNeeded waiting
            // on the mutex still sees the old id and cannot open a second session over it.
            activeSessionId = null
        }
        // Rilascia il wakelock e azzera gli accumulatori del viaggio.
        tripWakeLock.release()
        // Trip state is reset even when no session was open, so calling this twice leaves the same
        // state as calling it once.
        tripAccumulator.endTrip()
        evAccumulator.reset()
        consumptionHistory.reset()
        brakeRestZeroTracker.reset()
        engineWarmupStage = EngineWarmupStage.S0
        lastEngineLoadPercent = null
        lastKnownSpeedKmh = null
    }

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
        // Doors locked in park are unlocked while the transport still reaches the car, between two
        // polling exchanges; a bus that stays busy past the timeout leaves them locked, since
        // endActiveSession below runs once the transport is gone.
        withTimeoutOrNull(DOOR_UNLOCK_ON_STOP_MILLIS) { doorLockController.onSessionEnd() }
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
            delay(WATCHDOG_CHECK_INTERVAL_MILLIS)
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
            if (elapsed > WATCHDOG_STALL_THRESHOLD_MILLIS) {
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

        return ObdDiscoverySession(this, transport)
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
            if (!isConfigAccepted(transport.sendCommand("ATCAF0"))) return@withLock false
            if (!isConfigAccepted(transport.sendCommand("ATSH 750"))) return@withLock false
            // Both NoData and an Ok reply not flagged by isComfortCommandRejected count as
            // success.
            val response = transport.sendCommand(payload)
            (response is ObdResponse.Ok &&
                !isComfortCommandRejected(response.raw)) ||
                response is ObdResponse.NoData
        } catch (exception: Exception) {
            Log.w(TAG, "Invio comando comfort serrature fallito ($payload)", exception)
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

    private fun isConfigAccepted(response: ObdResponse): Boolean =
        response is ObdResponse.Ok || response is ObdResponse.NoData

    /**
     * Riconosce un comando comfort RIFIUTATO dalla centralina anche quando il
     * trasporto lo riporta come [ObdResponse.Ok]: cerca in ogni riga
     * esadecimale una risposta negativa `7F 30 <nrc>`. L'NRC 0x78
     * ("response pending") non conta come rifiuto.
     */
    private fun isComfortCommandRejected(raw: String): Boolean {
        raw.lines().forEach { rawLine ->
            val compact = rawLine.replace(" ", "").uppercase()
            // Blank lines and lines with any non-hex character, such as prompts or text messages,
            // are skipped instead of failing the whole check.
            if (compact.isEmpty() || !compact.all { it.isDigit() || it in 'A'..'F' }) {
                return@forEach
            }
            // Una riga di lunghezza dispari apre con un'intestazione a 3
            // caratteri: la si scarta cosi' resta solo il payload.
            val hex = if (compact.length % 2 == 1) compact.drop(3) else compact
            // With an odd length the 3-character header leaves an even payload; invalid pairs are
            // dropped by mapNotNull rather than aborting.
            val bytes = hex.chunked(2).mapNotNull { it.toIntOrNull(16) }
            for (i in bytes.indices) {
                // Only the two-byte pair 7F 30 is treated as a negative response, so a 7F followed
                // by any other service byte in the same line never counts as a rejection.
                if (bytes[i] != 0x7F || bytes.getOrNull(i + 1) != 0x30) continue
                // L'NRC segue subito il SID del servizio.
                val nrc = bytes.getOrNull(i + 2) ?: continue
                // 7F3078 = "response pending": non e' un rifiuto.
                if (nrc == 0x78) continue
                return true
            }
        }
        return false
    }

    private suspend fun pollLoop(transport: ObdTransport, scheduler: PollingScheduler) {
        var activeTransport = transport
        while (coroutineContext.isActive) {
            lastLoopIterationMillis = System.currentTimeMillis()
            // Pausa del polling durante la discovery: nessuna PID viene
            // interrogata.
            if (discoveryActive) {
                // Refreshing the last-data time during discovery keeps the no-data check from
                // closing the session while polling is paused on purpose.
                lastValidDataMillis = System.currentTimeMillis()
                delay(DISCOVERY_PAUSE_CHECK_MILLIS)
                continue
            }
            if (activeTransport.connectionState.value != ConnectionState.Connected) {
                // Connessione persa: si chiude subito la sessione attiva.
                if (activeSessionId != null) {
                    // The session is closed before the fingerprint is cleared, so it ends while
                    // the vehicle is still identified.
                    endActiveSession()
                }
                // Pulizia solo alla prima transizione: ogni tick emetterebbe
                // un onVehicleDisconnected() di troppo.
                if (identifiedFingerprint != null) {
                    identifiedFingerprint = null
                    // Resetting the VIN counter lets the next connection start identification from
                    // zero attempts.
                    vinAttempts = 0
                    licenseGate.ifPresent { it.onVehicleDisconnected() }
                }
                // A session that was waiting for its first data is dropped, so a reconnection
                // starts a fresh wait.
                awaitingDataForNewSession = false
                // Si aggiorna solo lo stato di connessione mostrato.
                _snapshot.value = _snapshot.value.copy(connectionState = activeTransport.connectionState.value)
                delay(DISCONNECTED_IDLE_MILLIS)
                continue
            }
            // in attesa della verifica licenza non si polla e non si apre la
            // sessione; la simulazione non e' soggetta a licenza.
            if (waitForLicense(activeTransport)) continue
            // accesso trial negato: niente polling
            if (checkTrialAccess(activeTransport)) continue
            startSessionIfNeeded(activeTransport)
            try {
                runPollCycle(activeTransport, scheduler)
            } catch (error: CancellationException) {
                // Arresto legittimo: si propaga, mai un errore "classificato".
                throw error
            } catch (error: Exception) {
                // Un errore PERMANENTE ferma il polling; solo un errore
                // TRANSITORIO si assorbe e il ciclo continua con l'ultimo
                // campione noto.
                when (val classified = PollCycleErrorClassifier.classify(error)) {
                    is PollCycleError.Permanent -> {
                        stopPollingForPermanentError(classified.message)
                        // After a permanent error the loop exits for good; only a new call to
                        // pollLoop resumes polling.
                        break
                    }
                    PollCycleError.Transient -> Log.w(
                        TAG,
                        "ciclo di polling fallito, si continua con l'ultimo campione noto",
                        error
                    )
                }
            }

            endSessionIfNoData()
            // The work already done in this cycle is subtracted from the interval: with 500 ms per
            // cycle and 480 ms spent, the wait is only 20 ms.
            val elapsed = System.currentTimeMillis() - lastLoopIterationMillis
            // The 20 ms floor also covers cycles longer than the interval, so the loop always
            // yields and never spins.
            delay((scheduler.cycleIntervalMillis - elapsed).coerceAtLeast(MIN_CYCLE_IDLE_MILLIS))
        }
    }

    /**
     * Verifica licenza/macchina pronta/accesso: finche' non e' autorizzato
     * non si interroga nulla. Restituisce true se il ciclo deve attendere.
     */
    private suspend fun waitForLicense(transport: ObdTransport): Boolean {
        val gate = licenseGate.orElse(null) ?: return false
        if (isSimulatedTransport()) return false

        // Identification is attempted once per connection, until a fingerprint is found or the
        // connection drops and clears it.
        if (identifiedFingerprint == null) identifyVehicle(transport, gate)
        if (gate.accessAllowed) return false

        // The snapshot is rebuilt from EMPTY, so no data from an earlier authorized period stays
        // visible while the license is being checked.
        _snapshot.value = VehicleSnapshot.EMPTY.copy(
            timestampMillis = System.currentTimeMillis(),
            connectionState = transport.connectionState.value,
            licenseRequired = true,
        )
        // Same as during discovery: while waiting for the license, time without samples must not
        // count as missing data.
        lastValidDataMillis = System.currentTimeMillis()
        delay(1_000L)
        return true
    }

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
            trialExpired = true,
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
        if (System.currentTimeMillis() - sinceMillis < TRIP_NO_DATA_TIMEOUT_MILLIS) return
        Log.i(TAG, "nessun dato valido da 60s: fine del viaggio")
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
        Log.e(TAG, "polling fermato, errore permanente per questa configurazione: $message")
        // Cleared first so that nothing started afterwards sees the repository as running while it
        // is being torn down.
        isStartingOrRunning = false
        watchdogJob?.cancel()
        watchdogJob = null
        // Fine del viaggio anche su errore, senza attendere il watchdog dei 60s.
        endActiveSession()
        activeTransport?.disconnect()
        activeTransport = null
        pollingJob = null
        activeScheduler = null
        discoveryActive = false
        _diagnostics.value = _diagnostics.value.copy(pollingError = message)
        // License and trial flags are cleared so the error state is the only one shown.
        _snapshot.value = _snapshot.value.copy(
            connectionState = ConnectionState.Error(message),
            licenseRequired = false,
            trialExpired = false,
        )
    }

    /** Esegue un ciclo di polling sotto [busMutex], decodifica le risposte e pubblica
     *  snapshot e diagnostica. */
    private suspend fun runPollCycle(transport: ObdTransport, scheduler: PollingScheduler) {
        val now = System.currentTimeMillis()
        // Only the scheduler's poll runs under the mutex; decoding and publishing below happen
        // after the bus is released, so other bus users wait just for the exchange itself.
        val result = busMutex.withLock { scheduler.pollCycle() }
        val responses = result.responses
        // A cycle counts as live data only when a command actually polled this cycle answered Ok;
        // replayed or cached responses never refresh the timestamp or start a pending session.
        if (result.freshCommands.any { responses[it] is ObdResponse.Ok }) {
            lastValidDataMillis = now
            // The flag is cleared before starting the session, so the first valid cycle starts it
            // once and later cycles skip this branch.
            if (awaitingDataForNewSession) {
                awaitingDataForNewSession = false
                startSessionIfNeeded(transport)
            }
        }
        // The wake lock is renewed on every cycle while a session is active, so it lasts only as
        // long as polling keeps running.
        if (activeSessionId != null) {
            tripWakeLock.hold()
        }
        logFreshSamples(now, result.responses, result.freshCommands)

        val pidSpeedKmh = decode(responses, "010D", StandardPid::decodeSpeedKmh)
        val rpm = decode(responses, "010C", StandardPid::decodeRpm)
        val loadPercent = decode(responses, "0104", StandardPid::decodeEngineLoadPercent)
        val coolantTempC = decode(responses, "0105", StandardPid::decodeCoolantTempC)
        val mafGramsPerSec = decode(responses, "0110", StandardPid::decodeMafGramsPerSec)
        val intakeAirTempC = decode(responses, "010F", StandardPid::decodeIntakeAirTempC)
        val ambientTempC = decode(responses, "0146", StandardPid::decodeAmbientAirTempC)
        val throttlePositionPercent = decode(responses, "0111", StandardPid::decodeThrottlePositionPercent)
        val controlModuleVoltage = decode(responses, "0142", StandardPid::decodeControlModuleVoltage)
        val oilTempC = decode(responses, "015C", StandardPid::decodeOilTempC)
        val acceleratorPedalPositionPercent =
            decode(responses, "0149", StandardPid::decodeAcceleratorPedalPositionPercent)
        val timingAdvanceDegrees = decode(responses, "010E", StandardPid::decodeTimingAdvanceDegrees)
        val catalystTempC = decode(responses, "013C", StandardPid::decodeCatalystTempC)

        // Only the PID speed is passed to the resolver here, so the resolved speed and its source
        // come from 010D alone in this path.
        val speed = SpeedResolver.resolve(null, pidSpeedKmh, null)
        // A missing speed becomes 0.0 for the warm-up, consumption and accumulator steps, while
        // the snapshot still publishes null speed.
        val speedKmh = speed?.kmh ?: 0.0
        speed?.let { lastKnownSpeedKmh = it.kmh.toInt() }

        // The warm-up stage is carried across cycles, so each classification starts from the
        // previous stage rather than from COLD.
        engineWarmupStage = EngineWarmupStageClassifier.nextStage(engineWarmupStage, coolantTempC, speedKmh, rpm)
        if (loadPercent != null) {
            lastEngineLoadPercent = loadPercent
        }
        // Il carico mancante nel ciclo viene sostituito dall'ultimo valore noto.
        val effectiveLoadPercent = loadPercent ?: lastEngineLoadPercent
        // Thermal power uses the last known load when 0104 is missing this cycle, but the snapshot
        // below publishes the raw load, which can be null.
        val thermalPowerKw = ThermalPowerEstimator.estimateKw(rpm, effectiveLoadPercent)

        val config = ConsumptionConfig(correctionFactor = consumptionPreferences.correctionFactor)
        val input = ConsumptionInput(speedKmh, rpm, mafGramsPerSec, thermalPowerKw)
        val consumption = consumptionSmoother.add(now, InstantConsumptionCalculator.calculate(input, config))
        val litersPerHour = InstantConsumptionCalculator.computeLitersPerHour(input, config)
        // A missing fuel rate is fed as 0.0 litres per hour, so distance still accrues while no
        // fuel is counted for that sample.
        tripAccumulator.onSample(now, speedKmh, litersPerHour ?: 0.0)
        persistentFuelTotalizer.onSample(now, speedKmh, litersPerHour ?: 0.0)
        // The engine counts as running only at or above the configured minimum rpm; a missing rpm
        // counts as 0, which the EV share treats as electric driving.
        val engineRunning = (rpm ?: 0) >= config.minRunningRpm
        evAccumulator.addSample(now, speedKmh, engineRunning)

        val hvSignals = HvSignalReader.readAll(activeDefinitions, responses)
        // Con il trasporto sintetico i valori mancanti arrivano dallo stato simulato.
        val simulatedState = (transport as? SyntheticTransport)?.currentSimulatedState()

        consumptionHistory.record(
            now,
            when (consumption) {
                is InstantConsumption.Value -> consumption.kmPerLiter
                // Electric driving is recorded as a fixed 50 km/l, so the history keeps a finite
                // point instead of a gap.
                InstantConsumption.Electric -> ELECTRIC_TREND_KM_PER_LITER
                InstantConsumption.NotAvailable -> null
            },
        )

        // Each HV value takes the first signal id in its list that is present; the simulated state
        // is used only when none of them is.
        val batteryVoltage = firstSignalValue(hvSignals, BATTERY_VOLTAGE_SIGNAL_IDS)
            ?: simulatedState?.batteryVoltageVolts
        val batteryCurrent = firstSignalValue(hvSignals, BATTERY_CURRENT_SIGNAL_IDS)
            ?: simulatedState?.batteryCurrentAmperes
        val rawBrakePressure = firstSignalValue(hvSignals, BRAKE_PRESSURE_SIGNAL_IDS)
        val brakePressureBar = rawBrakePressure?.let {
            // Brake pressure is measured relative to the tracked rest reading and clamped at zero;
            // for example, a raw 3.2 bar with a rest zero of 3.5 bar gives 0.0 bar.
            maxOf(0.0, it - brakeRestZeroBar(it, hvSignals))
        } ?: simulatedState?.brakePressureBar

        val model = vehicleBackgroundPreferences.selection.toModel()
        val notYarisFamily = model != VehicleModel.YARIS && model != VehicleModel.YARIS_CROSS
        val hvBatteryPowerKw = batteryPowerKw(hvSignals) ?: simulatedState?.batteryPowerKw
        // The friction brake classifier gets the raw, nullable speed rather than the 0.0 fallback,
        // so it can tell an unknown speed apart from a standstill.
        val frictionBrakeActive = FrictionBrakeClassifier.isFrictionBrakeActive(
            brakePressureBar,
            speed?.kmh,
            hvBatteryPowerKw,
            displayPreferences.frictionBrakePressureThresholdBar,
            model == VehicleModel.YARIS || model == VehicleModel.YARIS_CROSS,
            simulatedState?.frictionBrakeActive,
            hvSignals[VehicleSnapshot.REGEN_REQUEST_SIGNAL_ID]?.value,
            hvSignals[VehicleSnapshot.REGEN_OPERATION_SIGNAL_ID]?.value,
        )

        val connectionState = transport.connectionState.value
        val averageKmPerLiter = tripAccumulator.averageKmPerLiter()
        val evPercentage = evAccumulator.evPercentage()
        val socPercent = firstSignalValue(hvSignals, SOC_SIGNAL_IDS) ?: simulatedState?.socPercent
        // The not-Yaris flag is passed to the shift position reader, so its result depends on the
        // selected model.
        val shiftPosition = resolveShiftPosition(hvSignals, notYarisFamily)
        val inverterTempC = firstSignalValue(hvSignals, INVERTER_TEMP_SIGNAL_IDS)?.roundToInt()
            ?: simulatedState?.inverterTempC
        val mgSpeedRpm = firstSignalValue(hvSignals, MG_SPEED_SIGNAL_IDS)?.roundToInt()
        val mgTorqueNm = firstSignalValue(hvSignals, MG_TORQUE_SIGNAL_IDS)

        // The argument order must match the VehicleSnapshot constructor exactly; many neighbouring
        // values share a type, so a swap would still compile.
        _snapshot.value = VehicleSnapshot(
            now,
            connectionState,
            speed?.kmh?.toInt(),
            speed?.source,
            rpm,
            loadPercent,
            coolantTempC,
            mafGramsPerSec,
            intakeAirTempC,
            ambientTempC,
            throttlePositionPercent,
            controlModuleVoltage,
            oilTempC,
            acceleratorPedalPositionPercent,
            timingAdvanceDegrees,
            catalystTempC,
            engineWarmupStage,
            thermalPowerKw,
            consumption,
            averageKmPerLiter,
            tripAccumulator.totalDistanceKm,
            tripAccumulator.tripDurationMillis,
            evPercentage,
            hvSignals,
            socPercent,
            shiftPosition,
            frictionBrakeActive,
            hvBatteryPowerKw,
            inverterTempC,
            mgSpeedRpm,
            mgTorqueNm,
            consumptionHistory.snapshot(),
            batteryVoltage,
            batteryCurrent,
            brakePressureBar,
        )

        // The license gate only sees snapshots from a real transport, never from simulated data.
        if (!isSimulatedTransport()) {
            licenseGate.ifPresent { gate -> gate.onTripMetrics(_snapshot.value.tripDistanceKm, _snapshot.value.speedKmh ?: 0) }
        }
        // The door lock controller sees every published snapshot, simulated ones included.
        doorLockController.onSnapshot(_snapshot.value)
        _diagnostics.value = buildDiagnostics(transport, scheduler)
    }

    private fun resolveShiftPosition(
        hvSignals: Map<String, PidSignalReading>,
        hasSequentialGears: Boolean,
    ): ShiftPosition? {
        // Body signals take precedence over the lever signal, which in turn takes precedence over
        // the integer code; the first one present decides.
        val bodyPark = hvSignals[SHIFT_POSITION_BODY_PARK_SIGNAL_ID]
            ?.value?.roundToInt()
        if (bodyPark != null) {
            return ShiftPosition.fromBodySignals(
                parkRaw = bodyPark,
                gearRaw = hvSignals[SHIFT_POSITION_BODY_GEAR_SIGNAL_ID]?.value?.roundToInt(),
            )
        }
        val lever = hvSignals[SHIFT_POSITION_SIGNAL_ID]?.value?.roundToInt()
        if (lever != null) {
            return ShiftPosition.fromSignals(
                positionCode = lever,
                sequentialGear = hvSignals[SEQUENTIAL_GEAR_SIGNAL_ID]?.value?.roundToInt(),
                hasSequentialGears = hasSequentialGears,
            )
        }
        // Fallback se né body_park né lever sono disponibili.
        val shiftIntCode = hvSignals[SHIFT_POSITION_INT_SIGNAL_ID]
            ?.value?.roundToInt()
            ?: hvSignals[SHIFT_POSITION_INT2_SIGNAL_ID]?.value?.roundToInt()
        if (shiftIntCode != null) {
            return ShiftPosition.fromIntCode(shiftIntCode)
        }
        return null
    }

    /**
     * Zero della pressione freno a riposo: se impostato manualmente usa quello salvato;
     * altrimenti, quando il segnale body_park è presente, aggiorna il tracker e salva
     * lo zero rilevato se si discosta di almeno 0,05 bar da quello salvato.
     */
    private fun brakeRestZeroBar(
        rawBrakePressure: Double,
        hvSignals: Map<String, PidSignalReading>,
    ): Double {
        val prefs = displayPreferences
        val zero = prefs.brakeRestZero
        return when {
            // A manually set zero always wins; the tracker is never consulted in that case.
            zero.manual -> zero.bar.toDouble()
            else -> {
                // Without the body park signal there is no reliable park state, so the stored zero
                // is used and the tracker is not fed.
                val parkPosition = hvSignals[SHIFT_POSITION_BODY_PARK_SIGNAL_ID]
                    ?.value
                    ?.roundToInt()
                    ?: return zero.bar.toDouble()
                // Bit 0x0080 of the body park signal clear means park is engaged; the tracker only
                // learns a rest zero from samples taken while in park.
                val shiftParkActive = (parkPosition and 0x0080) == 0
                val detectedZero = brakeRestZeroTracker.onSample(rawBrakePressure, shiftParkActive)
                if (detectedZero == null) {
                    zero.bar.toDouble()
                } else {
                    // Saves only when the detected zero moves at least 0.05 bar from the stored
                    // one, so small jitter never rewrites preferences on every sample; the
                    // detected value is still returned either way.
                    if (abs(detectedZero - zero.bar.toDouble()) >= BRAKE_REST_ZERO_SAVE_STEP_BAR) {
                        prefs.brakeRestZero = BrakeRestZero(detectedZero.toFloat(), manual = false)
                    }
                    detectedZero
                }
            }
        }
    }

    private fun firstSignalValue(
        signals: Map<String, PidSignalReading>,
        ids: List<String>,
    ): Double? = ids.firstNotNullOfOrNull { id -> signals[id]?.value }

    /**
     * Potenza DC del battery pack (kW), da voltage(V) × current(A)/1000.
     */
    private fun batteryPowerKw(signals: Map<String, PidSignalReading>): Double? {
        // Returns null if either voltage or current is unavailable, rather than guessing a value.
        val voltageV = firstSignalValue(signals, BATTERY_VOLTAGE_SIGNAL_IDS) ?: return null
        val currentA = firstSignalValue(signals, BATTERY_CURRENT_SIGNAL_IDS) ?: return null
        // Example: 200 V × -50 A / 1000 = -10 kW; the sign follows the current's sign.
        return voltageV * currentA / 1000.0
    }

    private suspend fun logFreshSamples(
        timestampMs: Long,
        responses: Map<String, ObdResponse>,
        freshCommands: Set<String>,
    ) {
        // Nothing is logged unless a session is active; the id is read once so a session ending
        // mid-call still writes to the session captured here.
        val sessionId = activeSessionId ?: return
        if (freshCommands.isEmpty()) return
        val entries = freshCommands.mapNotNull { command ->
            val response = responses[command] ?: return@mapNotNull null
            // le risposte ottenute senza trasporto connesso non vengono registrate
            if (response is ObdResponse.Error && response.message == "trasporto non connesso") {
                return@mapNotNull null
            }
            LogEntry(
                timestampMillis = timestampMs,
                command = command,
                response = ObdResponseCodec.encode(response),
            )
        }
        // Skips the repository call when every fresh command was missing or filtered out.
        if (entries.isEmpty()) return
        tripLogRepository.appendSamples(sessionId, entries)
    }

    private fun buildDiagnostics(
        transport: ObdTransport,
        scheduler: PollingScheduler,
    ): VehicleDiagnostics {
        val schedulerDiagnostics = scheduler.diagnostics.value
        // Firmware and device description are only available for a Bluetooth transport; other
        // transports leave them null.
        val bluetooth = transport as? BluetoothTransport
        return VehicleDiagnostics(
            transportType = transportFactory.selectedTransportType,
            firmwareVersion = bluetooth?.firmwareVersion?.value,
            deviceDescription = bluetooth?.deviceDescription?.value,
            stSupported = schedulerDiagnostics.stPathActive,
            targetPollingHz = schedulerDiagnostics.targetHz,
            measuredPollingHz = schedulerDiagnostics.measuredHz,
            pollingDegraded = schedulerDiagnostics.isDegraded,
            quarantinedCommands = schedulerDiagnostics.quarantinedCommands,
        )
    }

    private fun <T> decode(
        responses: Map<String, ObdResponse>,
        command: String,
        decoder: (String) -> T?,
    ): T? {
        // Errors and Ok responses without a raw payload both yield null, and the decoder may also
        // return null.
        val ok = responses[command] as? ObdResponse.Ok ?: return null
        val raw = ok.raw ?: return null
        return decoder(raw)
    }

    private fun dynamicPollTargets(
        definitions: PidDefinitionFile,
    ): List<PollTarget> = definitions.requests.map { definition ->
        PollTarget(
            command = definition.command,
            priority = when (definition.priority) {
                PidPriority.FAST -> PollPriority.FAST
                PidPriority.HIGH -> PollPriority.HIGH
                PidPriority.MEDIUM -> PollPriority.MEDIUM
                PidPriority.LOW -> PollPriority.LOW
            },
            targetHeader = definition.ecu,
            responseId = definition.responseId,
            expectedFrames = definition.expectedFrames,
            responseKey = definitions.responseKey(definition),
        )
    }

    private companion object {
        /**
         * Bit mask tested against the raw brake value to read the pedal switch.
         */
        private const val BRAKE_PEDAL_SWITCH_BIT = 128
        private const val BRAKE_REST_ZERO_SAVE_STEP_BAR = 0.05
        private const val DISCONNECTED_IDLE_MILLIS = 500L
        private const val DISCOVERY_PAUSE_CHECK_MILLIS = 200L
        private const val DOOR_UNLOCK_ON_STOP_MILLIS = 5000L
        private const val ELECTRIC_TREND_KM_PER_LITER = 50.0
        private const val LICENSE_WAIT_MILLIS = 1000L
        private const val MIN_CYCLE_IDLE_MILLIS = 20L
        private const val SEQUENTIAL_GEAR_SIGNAL_ID = "sequential_gear"
        private const val SHIFT_POSITION_BODY_GEAR_SIGNAL_ID = "shift_position_body_gear"
        private const val SHIFT_POSITION_BODY_PARK_SIGNAL_ID = "shift_position_body_park"
        private const val SHIFT_POSITION_INT2_SIGNAL_ID = "shift_position_int2"
        private const val SHIFT_POSITION_INT_SIGNAL_ID = "shift_position_int"
        private const val SHIFT_POSITION_SIGNAL_ID = "shift_position"
        private const val TAG = "VehicleRepository"
        private const val TRIAL_CHECK_WAIT_MILLIS = 1000L
        private const val TRIP_NO_DATA_TIMEOUT_MILLIS = 60000L
        private const val VIN_ATTEMPTS = 3
        private const val WATCHDOG_CHECK_INTERVAL_MILLIS = 2000L
        private const val WATCHDOG_STALL_THRESHOLD_MILLIS = 10000L

        /**
         * Candidate ids tried for the same quantity, since different definition files name it
         * differently.
         */
        private val SOC_SIGNAL_IDS = listOf("hv_soc", "hv_soc_std", "hv_soc_7d2")
        private val BATTERY_VOLTAGE_SIGNAL_IDS = listOf("hv_battery_voltage", "hv_voltage_std")
        private val BATTERY_CURRENT_SIGNAL_IDS = listOf("hv_battery_current")
        private val INVERTER_TEMP_SIGNAL_IDS = listOf("inverter_coolant_temp_c")
        private val MG_SPEED_SIGNAL_IDS = listOf("mg_speed_rpm")
        private val MG_TORQUE_SIGNAL_IDS = listOf("mg_torque_nm")
        private val BRAKE_PRESSURE_SIGNAL_IDS = BrakeRestZeroTracker.PRESSURE_SIGNAL_IDS

        // Target di polling con ECU, risposta e numero di frame predefiniti.
        private fun engine(command: String, priority: PollPriority) = PollTarget(command, priority)

        // PID standard OBD interrogati dal polling, con la loro priorita'.
        private val STANDARD_POLL_TARGETS = listOf(
            engine("010D", PollPriority.FAST),
            engine("010C", PollPriority.FAST),
            engine("0110", PollPriority.HIGH),
            engine("0104", PollPriority.HIGH),
            engine("0111", PollPriority.MEDIUM),
            engine("0149", PollPriority.FAST),
            engine("010E", PollPriority.MEDIUM),
            engine("0105", PollPriority.LOW),
            engine("015C", PollPriority.LOW),
            engine("010F", PollPriority.LOW),
            PollTarget("0146", PollPriority.LOW),
            engine("0142", PollPriority.LOW),
            engine("013C", PollPriority.LOW),
        )
    }
}
