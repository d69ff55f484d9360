package com.pelraria.hybriddash.core

import android.util.Log
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import java.util.Optional
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val licenseGate: Optional<ProLicenseGate>,
) : VehicleRepository,
    DoorLockExecutor {

    @Volatile
    private var activeSessionId: Long? = null

    @Volatile
    private var awaitingDataForNewSession = false

    @Volatile
    private var discoveryActive = false

    @Volatile
    private var identifiedFingerprint: VehicleFingerprint? = null

    @Volatile
    private var lastValidDataMillis = 0L

    /** Tentativi di lettura VIN per identificare il veicolo. */
    private var vinAttempts = 0

    @Volatile
    private var lastLoopIterationMillis = 0L

    private val _snapshot = MutableStateFlow(VehicleSnapshot.EMPTY)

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

    companion object {

        private const val TAG = "VehicleRepository"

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
                delay(200L)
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
                delay(500)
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
            delay((scheduler.cycleIntervalMillis - elapsed).coerceAtLeast(20L))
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
            licenseChecking = true,
        )
        // Same as during discovery: while waiting for the license, time without samples must not
        // count as missing data.
        lastValidDataMillis = System.currentTimeMillis()
        delay(1_000L)
        return true
    }

}
