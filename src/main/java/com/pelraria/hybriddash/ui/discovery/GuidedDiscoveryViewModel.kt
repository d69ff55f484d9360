package com.pelraria.hybriddash.ui.discovery

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DiscoverySession
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.discovery.DiscreteCandidate
import com.pelraria.hybriddash.core.discovery.DiscreteSignalAnalyzer
import com.pelraria.hybriddash.core.discovery.GuidedStep
import com.pelraria.hybriddash.core.discovery.NamedScript
import com.pelraria.hybriddash.core.discovery.PidCandidateBuilder
import com.pelraria.hybriddash.core.discovery.ProbePlan
import com.pelraria.hybriddash.core.discovery.ProbeTarget
import com.pelraria.hybriddash.obd.FrameAssemblyResult
import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdResponseCodec
import com.pelraria.hybriddash.pids.PidLoadResult
import com.pelraria.hybriddash.pids.PidPriority
import com.pelraria.hybriddash.ui.common.UiText
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The only displayed target, if it has exactly one candidate and that candidate has at least
 * [minDistinctValues] distinct values; null otherwise.
 */
fun selectSingleClearCandidate(
    results: List<GuidedDiscoveryViewModel.TargetCandidates>,
    minDistinctValues: Int,
): GuidedDiscoveryViewModel.TargetCandidates? {
    // More than one target, or none, gives null.
    val shown = results.singleOrNull() ?: return null
    if (shown.candidates.size != 1) return null
    val top = shown.candidates.single()
    return if (top.distinctValues >= minDistinctValues) shown else null
}

/**
 * Discovery guidata: [scan] sonda i blocchi e tiene quelli che rispondono; [runScript] guida
 * l'utente attraverso gli stati del veicolo previsti dallo script campionando i byte di ogni
 * blocco, e [DiscreteSignalAnalyzer] fa emergere come candidati i byte che seguono lo stato.
 */
@HiltViewModel
class GuidedDiscoveryViewModel @Inject constructor(
    private val repository: VehicleRepository,
    private val pidDefinitions: PidDefinitionsHolder,
) : ViewModel() {

    enum class Phase { PRONTA, SCANSIONE, PROCEDURA, RISULTATI }

    /** Un blocco che risponde in positivo alla sonda, col numero di frame del messaggio. */
    data class LiveTarget(val target: ProbeTarget, val byteCount: Int, val frameCount: Int)

    /** Candidati emersi dal campionamento di un blocco. */
    data class TargetCandidates(val target: LiveTarget, val candidates: List<DiscreteCandidate>)

    var phase by mutableStateOf(Phase.PRONTA)
        private set

    /** Messaggio di stato o di errore per la UI. */
    var statusMessage by mutableStateOf<UiText?>(null)
        private set

    /** Avanzamento della scansione: target sondati sul totale del piano. */
    var scanDone by mutableIntStateOf(0)
        private set
    var scanTotal by mutableIntStateOf(0)
        private set

    /** Blocchi che rispondono in positivo: cresce durante la scansione. */
    var liveTargets by mutableStateOf<List<LiveTarget>>(emptyList())
        private set

    /** Target che rispondono con un NRC al servizio della sonda: modulo vivo che rifiuta la richiesta. */
    var nrcHits by mutableStateOf<List<ProbeTarget>>(emptyList())
        private set

    /** Blocco sotto sonda, o null fuori dalla scansione. */
    var currentTarget by mutableStateOf<ProbeTarget?>(null)
        private set

    var currentStep by mutableStateOf<GuidedStep?>(null)
        private set
    var stepIndex by mutableIntStateOf(0)
        private set
    var stepCount by mutableIntStateOf(0)
        private set
    var secondsLeft by mutableIntStateOf(0)
        private set

    var results by mutableStateOf<List<TargetCandidates>>(emptyList())
        private set

    private var currentScript: NamedScript? = null

    /**
     * Candidato singolo e non ambiguo tra i risultati, salvabile senza scegliere tra candidati.
     * `null` senza script o senza un singolo candidato chiaro.
     */
    val singleClearCandidate: TargetCandidates?
        get() = currentScript?.let {
            selectSingleClearCandidate(results, it.minDistinctValues)
        }

    private var job: Job? = null

    /**
     * Scansione: sonda in sequenza i target del piano rapido o, con [deep], di quello completo.
     */
    fun scan(deep: Boolean = false) {
        // Only one scan or procedure runs at a time. `job` is cleared only at the end of the
        // coroutine or in cancel(), so repeated taps while one is running do nothing.
        if (job != null) return
        val session = repository.beginDiscoverySession()
        if (session == null) {
            statusMessage = UiText.Res(
                R.string.discovery_status_no_connection,
            )
            return
        }
        phase = Phase.SCANSIONE
        statusMessage = null
        results = emptyList()
        nrcHits = emptyList()
        currentScript = null
        val plan = if (deep) ProbePlan.fullSweep() else ProbePlan.quick()
        scanTotal = plan.size
        scanDone = 0
        job = viewModelScope.launch {
            var lastEcu: String? = null
            var connectionLost = false
            val found = mutableListOf<LiveTarget>()
            // This local list shadows the nrcHits property. The property is updated explicitly
            // through this@GuidedDiscoveryViewModel below.
            val nrcHits = mutableListOf<ProbeTarget>()
            for (target in plan) {
                if (!isActive) break
                currentTarget = target
                // The previous outcome's ECU is passed in, so read() sends ATSH/ATCRA/1003 only
                // when the ECU changes. Consecutive targets on the same ECU share one
                // configuration.
                when (val outcome = read(session, target, lastEcu)) {
                    is ReadOutcome.Success -> {
                        lastEcu = target.ecu
                        found += LiveTarget(target, outcome.bytes.size, outcome.frames)
                        // A fresh copy is published on each hit so Compose sees a new list
                        // instance. Mutating `found` alone would not trigger recomposition.
                        liveTargets = found.toList()
                    }
                    is ReadOutcome.NegativeResponse -> {
                        lastEcu = target.ecu
                        nrcHits += target
                        this@GuidedDiscoveryViewModel.nrcHits = nrcHits.toList()
                    }
                    // Any non-disconnect outcome marks the ECU as configured, so the next target
                    // on the same ECU skips the header setup.
                    ReadOutcome.Miss -> lastEcu = target.ecu
                    // A lost transport ends the whole scan. The targets still to probe are not
                    // counted in scanDone, and the status message reports only what was found so
                    // far.
                    ReadOutcome.Disconnected -> {
                        connectionLost = true
                        break
                    }
                }
                scanDone += 1
            }
            currentTarget = null
            // The discovery session is closed before the status is shown, whether the loop
            // finished, broke on disconnect or stopped on cancellation.
            repository.endDiscoverySession()
            phase = Phase.PRONTA
            // The suffix is an empty string or a nested UiText, so it is typed Any and passed as a
            // format argument to the outer message.
            val nrcSuffix: Any =
                if (nrcHits.isEmpty()) {
                    ""
                } else {
                    val ecus = nrcHits.map { it.ecu }.distinct().joinToString()
                    UiText.Res(
                        R.string.guided_nrc_suffix,
                        nrcHits.size,
                        ecus,
                    )
                }
            statusMessage = when {
                connectionLost -> UiText.Res(
                    R.string.guided_scan_connection_lost,
                    found.size,
                )
                found.isEmpty() && nrcHits.isEmpty() ->
                    UiText.Res(
                        R.string.guided_scan_no_response,
                    )
                found.isEmpty() -> UiText.Res(
                    R.string.guided_scan_no_valid,
                    nrcSuffix,
                )
                else -> UiText.Res(
                    R.string.guided_scan_blocks_alive,
                    found.size,
                    nrcSuffix,
                )
            }
            // Clearing the job last lets a new scan() or runScript() start only after the results
            // and status are published.
            job = null
        }
    }

    /**
     * Procedura guidata: campiona i byte dei blocchi vivi mentre l'utente compie gli stati, poi
     * cerca i byte coerenti con la discriminante dello script.
     */
    fun runScript(script: NamedScript) {
        if (job != null) return
        val allLive = liveTargets
        if (allLive.isEmpty()) {
            statusMessage = UiText.Res(
                R.string.guided_scan_first,
            )
            return
        }
        // Si campiona solo nei blocchi dichiarati rilevanti dallo script, se ne dichiara.
        val live = script.relevantEcus?.let { ecus ->
            allLive.filter { it.target.ecu in ecus }
        } ?: allLive
        if (live.isEmpty()) {
            statusMessage = UiText.Res(
                R.string.guided_no_relevant_blocks,
            )
            return
        }
        // The script is kept before the session check. singleClearCandidate and
        // acceptSingleClear() rely on it after the results arrive.
        currentScript = script
        val session = repository.beginDiscoverySession()
        if (session == null) {
            statusMessage = UiText.Res(
                R.string.guided_no_connection,
            )
            return
        }
        phase = Phase.PROCEDURA
        statusMessage = null
        stepCount = script.steps.size
        job = viewModelScope.launch {
            val collected = live.associateWith { mutableMapOf<String, MutableList<List<Int>>>() }
            script.steps.forEachIndexed { index, step ->
                stepIndex = index
                currentStep = step
                // The countdown covers two settle seconds plus the hold time. For example,
                // holdSeconds = 5 starts at 7, drops to 5 after the two silent seconds, then
                // reaches 0 after the five sampling ticks.
                secondsLeft = SETTLE_SECONDS + step.holdSeconds
                delay(1_000)
                secondsLeft -= 1
                delay(1_000)
                secondsLeft -= 1
                // The ECU tracking restarts at every step, so the first read of each step
                // reconfigures the header.
                var lastEcu: String? = null
                repeat(step.holdSeconds) {
                    val tickStart = System.currentTimeMillis()
                    // Each tick keeps polling every live block until one second has passed. A
                    // round already started finishes even past the second, so a tick can last a
                    // little longer and the sample count per step varies.
                    while (isActive && System.currentTimeMillis() - tickStart < 1_000) {
                        live.forEach { liveTarget ->
                            val outcome = read(session, liveTarget.target, lastEcu)
                            // Only positive responses become samples. Misses, NRCs and disconnects
                            // during the procedure are skipped without stopping it. The service/PID
                            // echo is dropped, so offsets count as HvSignalReader decodes them.
                            if (outcome is ReadOutcome.Success) {
                                lastEcu = liveTarget.target.ecu
                                collected.getValue(liveTarget)
                                    .getOrPut(step.id) { mutableListOf() }
                                    .add(outcome.bytes.drop(liveTarget.target.pid.length / 2 + 1))
                            }
                        }
                    }
                    secondsLeft -= 1
                }
            }
            currentStep = null
            // Samples are grouped per block and per step id. A block with no candidates is
            // dropped, so every TargetCandidates has at least one candidate.
            val resolved = collected.mapNotNull { (live, samplesByStep) ->
                val cands = DiscreteSignalAnalyzer.analyze(
                    samplesByStep,
                    script.sameValueGroups,
                )
                if (cands.isEmpty()) null else TargetCandidates(live, cands)
            }
            // first() is safe because empty candidate lists were filtered out above. Blocks are
            // ordered by the distinctValues of their first candidate, highest first.
            results = resolved.sortedByDescending { it.candidates.first().distinctValues }
            repository.endDiscoverySession()
            phase = Phase.RISULTATI
            statusMessage = if (results.isEmpty()) {
                UiText.Res(
                    R.string.guided_no_byte_matched,
                )
            } else {
                UiText.Res(
                    R.string.guided_candidates_count,
                    results.sumOf { it.candidates.size },
                )
            }
            job = null
        }
    }

    /** Conferma un candidato: costruisce il segnale, lo fonde nelle definizioni salvate e riavvia. */
    fun accept(entry: TargetCandidates, candidate: DiscreteCandidate, signalId: String, label: String) {
        // The key combines the lowercase ECU, service and PID, so accepting a second signal on the
        // same block reuses the same key. For example, ECU 7E0 with service 22 and PID 1234 gives
        // "guidata_7e0_221234".
        val signal = PidCandidateBuilder.buildDiscreteSignal(candidate.byteOffset, signalId, label)
        val definitions = PidCandidateBuilder.mergeSignal(
            current = pidDefinitions.definitions.value,
            ecu = entry.target.target.ecu,
            responseId = entry.target.target.responseId,
            service = entry.target.target.service,
            pid = entry.target.target.pid,
            expectedFrames = entry.target.frameCount,
            priority = PidPriority.MEDIUM,
            newRequestId = "guidata_${entry.target.target.ecu.lowercase()}_${entry.target.target.service}${entry.target.target.pid}",
            signal = signal,
        )
        statusMessage = when (val save = pidDefinitions.saveDefinitions(definitions)) {
            is PidLoadResult.Success -> UiText.Res(
                R.string.discovery_status_signal_added,
                signalId,
            )
            is PidLoadResult.ValidationFailed ->
                UiText.Raw(save.errors.joinToString("; "))
            is PidLoadResult.ParseFailed -> UiText.Raw(save.message)
        }
        // The repository restarts after every attempt, even when saving failed validation or
        // parsing.
        viewModelScope.launch { repository.restart() }
    }

    /** Salva il candidato singolo e chiaro sotto l'id/etichetta di default dello script. */
    fun acceptSingleClear() {
        val clear = singleClearCandidate ?: return
        val script = currentScript ?: return
        // single() throws unless the entry holds exactly one candidate.
        accept(clear, clear.candidates.single(), script.defaultSignalId, script.defaultSignalLabel)
    }

    fun cancel() {
        // The job is cancelled, the UI is reset and the session is closed right away, without
        // waiting for the coroutine's own cleanup. The session is closed even if none was opened.
        job?.cancel()
        job = null
        currentTarget = null
        currentStep = null
        phase = Phase.PRONTA
        repository.endDiscoverySession()
    }

    private sealed interface ReadOutcome {
        data class Success(val bytes: List<Int>, val frames: Int) : ReadOutcome
        /** Modulo vivo che rifiuta la richiesta: 0x7F con lo stesso servizio della sonda. */
        data class NegativeResponse(val nrcCode: Int) : ReadOutcome
        data object Miss : ReadOutcome
        data object Disconnected : ReadOutcome
    }

    /**
     * Una lettura: se l'ECU cambia rispetto a [lastConfiguredEcu], imposta intestazione (ATSH) e
     * filtro di ricezione (ATCRA) e riapre la sessione estesa (`1003`); poi invia la query del
     * target.
     *
     * Un NRC sul servizio della sonda indica un modulo vivo che rifiuta la richiesta; una
     * risposta mancante o non valida per la sonda è un [ReadOutcome.Miss].
     */
    private suspend fun read(
        session: DiscoverySession,
        target: ProbeTarget,
        lastConfiguredEcu: String?,
    ): ReadOutcome {
        if (target.ecu != lastConfiguredEcu) {
            val header = send(session, "ATSH ${target.ecu}") ?: return ReadOutcome.Miss
            // Disconnection is recognised only by this exact error message. Any other error falls
            // through as a Miss.
            if (header.isNotConnected()) return ReadOutcome.Disconnected
            val receiveFilter = send(session, "ATCRA ${target.responseId}") ?: return ReadOutcome.Miss
            if (receiveFilter.isNotConnected()) return ReadOutcome.Disconnected
            // The reply to the session request is ignored, and a failure here does not stop the
            // read.
            send(session, "1003") // riapre la sessione estesa; la risposta non conta
        }
        val response = send(session, target.command) ?: return ReadOutcome.Miss
        if (response.isNotConnected()) return ReadOutcome.Disconnected
        // The response is re-encoded to text and reassembled from ISO-TP frames. Incomplete
        // assembly or a missing payload counts as a Miss.
        val encoded = ObdResponseCodec.encode(response)
        val assembled = IsoTpFrameAssembler.assemble(encoded)
        if (assembled !is FrameAssemblyResult.Complete || assembled.dataBytes == null) {
            return ReadOutcome.Miss
        }
        val dataBytes = assembled.dataBytes
        val requestedService = target.service.toIntOrNull(16)
        // A negative response is 7F, the echoed service, then the NRC. For example, 7F 22 31 to a
        // service 22 probe yields NegativeResponse(0x31). A 7F for a different service is not an
        // NRC hit and fails validation as a Miss.
        if (dataBytes.size >= 3 && dataBytes[0] == NEGATIVE_RESPONSE_SERVICE_ID &&
            requestedService != null && dataBytes[1] == requestedService
        ) {
            return ReadOutcome.NegativeResponse(dataBytes[2])
        }
        // Il contenuto decide cos'è la risposta: una positiva del servizio giusto, col PID giusto.
        if (!isValidPositiveResponse(target, dataBytes)) return ReadOutcome.Miss
        // I frame si contano come righe non vuote della risposta codificata.
        return ReadOutcome.Success(dataBytes, encoded.lines().count { it.isNotBlank() }.coerceAtLeast(1))
    }

    private suspend fun send(session: DiscoverySession, command: String): ObdResponse? =
        runCatching { session.sendRaw(command) }.getOrNull()

    private fun ObdResponse.isNotConnected(): Boolean =
        this is ObdResponse.Error && message == "trasporto non connesso"

    /**
     * True se [dataBytes] è una risposta positiva alla sonda: eco del servizio (servizio
     * richiesto + 0x40), eco del PID della sonda e almeno un byte oltre l'eco.
     */
    private fun isValidPositiveResponse(target: ProbeTarget, dataBytes: List<Int>): Boolean {
        if (dataBytes.isEmpty()) return false
        if (dataBytes.first() == NEGATIVE_RESPONSE_SERVICE_ID) return false
        val service = target.service.toIntOrNull(16) ?: return false
        if (dataBytes.first() != service + SERVICE_RESPONSE_OFFSET) return false
        // The PID hex string is split into bytes. For example, "F190" becomes [0xF1, 0x90], and a
        // service 22 reply must start with 62 F1 90 and carry at least one more byte, so at least
        // 4 bytes. PID pairs that are not hex are dropped from the comparison.
        val requestPid = target.pid.chunked(2).mapNotNull { it.toIntOrNull(16) }
        return dataBytes.size > 1 + requestPid.size &&
            dataBytes.subList(1, 1 + requestPid.size) == requestPid
    }

    /**
     * Clearing the ViewModel stops any running job and closes the discovery session.
     */
    override fun onCleared() = cancel()

    private companion object {
        /** Primo byte di una risposta negativa. */
        const val NEGATIVE_RESPONSE_SERVICE_ID = 0x7F
        /** La risposta positiva apre col servizio richiesto sommato a 0x40. */
        const val SERVICE_RESPONSE_OFFSET = 0x40
        /** Secondi di stabilizzazione prima del campionamento di ogni passo. */
        const val SETTLE_SECONDS = 2
    }
}
