package com.pelraria.hybriddash.core

import android.util.Log
import com.pelraria.hybriddash.core.calc.BrakeRestZeroTracker
import com.pelraria.hybriddash.core.calc.ConsumptionHistory
import com.pelraria.hybriddash.core.calc.EngineWarmupStage
import com.pelraria.hybriddash.core.calc.EvPercentageAccumulator
import com.pelraria.hybriddash.core.calc.TripAccumulator
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.replay.ReplayTransport
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import java.util.Optional
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val transportFactory: ObdTransportFactory,
    private val tripLogRepository: TripLogRepository,
    private val doorLockController: DoorLockController,
    private val tripWakeLock: TripWakeLock,
    private val licenseGate: Optional<ProLicenseGate>,
) : VehicleRepository, DoorLockExecutor {

    /** Serializza apertura e chiusura delle sessioni. */
    private val sessionMutex = Mutex()

    private val tripAccumulator = TripAccumulator()

    private val evAccumulator = EvPercentageAccumulator()

    private val consumptionHistory = ConsumptionHistory()

    private val brakeRestZeroTracker = BrakeRestZeroTracker()

    /**
     * Goes back to S0 in endActiveSession, so each trip starts its warm-up from the first stage.
     */
    private var engineWarmupStage: EngineWarmupStage = EngineWarmupStage.S0

    private val _tripEnded = MutableSharedFlow<Long>()

    /** Id della sessione di log aperta, null se nessuna sessione è attiva. */
    @Volatile
    private var activeSessionId: Long? = null

    override val tripEnded: SharedFlow<Long> = _tripEnded.asSharedFlow()

    /** Ultimo carico motore noto; azzerato a fine sessione. */
    private var lastEngineLoadPercent: Int? = null

    @Volatile
    private var lastKnownSpeedKmh: Int? = null

    /**
     * True se la sessione attiva è un viaggio reale (transport non simulato).
     * Solo per i viaggi reali vengono notificati la fine viaggio e [_tripEnded].
     */
    @Volatile
    private var activeSessionIsReal = false

    /** Se true, startSessionIfNeeded non apre una nuova sessione. */
    @Volatile
    private var awaitingDataForNewSession = false

    @Volatile
    private var activeTransport: ObdTransport? = null

    /** Timestamp dell'ultimo dato valido; inizializzato all'apertura della sessione. */
    @Volatile
    private var lastValidDataMillis: Long = 0L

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
        // emit on a MutableSharedFlow with no replay or buffer suspends until every current
        // subscriber takes the id, so a slow collector delays the new session while the mutex is
        // held.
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

    companion object {
        private const val TAG = "VehicleRepository"
    }
}
