/*
 * Holds the state of the discovery screen and runs four mutually exclusive modes, each over one
 * discovery session from the repository: a repeated query of a typed ECU, service and PID; a
 * passive listen on CAN traffic; a guided scan of shift-lever candidate IDs; and a loop over
 * catalogued blocks. Each start method refuses to run while another mode is active. It then asks
 * the repository for a session, reports no connection when none is given, and otherwise launches a
 * coroutine in viewModelScope. Each stop method cancels that job and ends the session. Samples
 * from the query mode, or a log file loaded from the discovery directory, feed the correlation
 * against speed, RPM or an imported CSV, and an accepted candidate is merged into the PID
 * definitions and saved.
 */
package com.pelraria.hybriddash.ui.discovery

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.discovery.ByteChangeTracker
import com.pelraria.hybriddash.core.discovery.CorrelationAnalyzer
import com.pelraria.hybriddash.core.discovery.CorrelationCandidate
import com.pelraria.hybriddash.core.discovery.DiscoveryLogEntry
import com.pelraria.hybriddash.core.discovery.DiscoveryLogReader
import com.pelraria.hybriddash.core.discovery.DiscoveryLogWriter
import com.pelraria.hybriddash.core.discovery.GenericCsvLog
import com.pelraria.hybriddash.core.discovery.GenericCsvParser
import com.pelraria.hybriddash.core.discovery.ImportedReferenceAligner
import com.pelraria.hybriddash.core.discovery.LeverCandidateScanLogWriter
import com.pelraria.hybriddash.core.discovery.PassiveMonitorLogWriter
import com.pelraria.hybriddash.core.discovery.PidCandidateBuilder
import com.pelraria.hybriddash.core.discovery.ProbePlan
import com.pelraria.hybriddash.core.discovery.ProbeTarget
import com.pelraria.hybriddash.obd.DisallowedCommandException
import com.pelraria.hybriddash.obd.FrameAssemblyResult
import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdResponseCodec
import com.pelraria.hybriddash.pids.PidLoadResult
import com.pelraria.hybriddash.pids.PidPriority
import com.pelraria.hybriddash.ui.common.UiText
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Properties with internal setters can also be written by other code in the module, while those
 * with private setters change only inside this class.
 */
@HiltViewModel
class DiscoveryViewModel @Inject constructor(
    internal val repository: VehicleRepository,
    private val pidDefinitions: PidDefinitionsHolder,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * These stay raw text and are trimmed only when a session starts or a candidate is accepted.
     * The ECU and the joined command are also uppercased then, so half-typed edits never reach a
     * running loop.
     */
    var ecuInput by mutableStateOf("7E2")
    var serviceInput by mutableStateOf("21")
    var pidInput by mutableStateOf("01")
    /**
     * This is parsed only in acceptCandidate, where any text that is not an integer falls back to
     * 1 frame.
     */
    var expectedFramesInput by mutableStateOf("6")

    var isRunning by mutableStateOf(false)
        internal set

    var isRecording by mutableStateOf(false)
        private set

    var statusMessage by mutableStateOf<UiText?>(null)
        internal set

    var lastRawResponse by mutableStateOf<String?>(null)
        internal set

    var lastParsedBytes by mutableStateOf<List<Int>?>(null)
        internal set

    var byteHighlights by mutableStateOf<List<Boolean>>(emptyList())
        internal set

    var sampleCount by mutableIntStateOf(0)
        internal set

    var correlationResults by mutableStateOf<List<CorrelationCandidate>>(emptyList())
        private set

    /**
     * This picks the series runCorrelation uses as reference. IMPORTED yields no results until
     * computeImportedAlignment has succeeded.
     */
    var referenceKind by mutableStateOf(ReferenceKind.SPEED)

    /** Log importato da ispezionare. */
    var importedLog by mutableStateOf<GenericCsvLog?>(null)
        private set
    /**
     * These are column indexes into importedLog. All three must be set before
     * computeImportedAlignment does anything, and a new import clears them.
     */
    var importedTimeColumn by mutableStateOf<Int?>(null)
    var importedSpeedColumn by mutableStateOf<Int?>(null)
    var importedReferenceColumn by mutableStateOf<Int?>(null)

    /** Monitoraggio passivo mentre usi l'auto normalmente. */
    var isPassiveMonitoring by mutableStateOf(false)
        internal set

    var passiveFrameCount by mutableIntStateOf(0)
        internal set

    var lastPassiveFrame by mutableStateOf<String?>(null)
        internal set

    var passiveLogFileName by mutableStateOf<String?>(null)
        private set

    /** Scansione guidata sequenziale della leva cambio. */
    var isSequentialScanRunning by mutableStateOf(false)
        private set

    /** Candidato attualmente in attesa di azione del pilota (null a riposo). */
    var sequentialScanInstruction by mutableStateOf<UiText?>(null)
        private set

    /**
     * The map is replaced rather than mutated on every frame so Compose sees the change. Its key
     * order follows LEVER_CANDIDATE_IDS.
     */
    var sequentialScanFrameCounts by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    var sequentialScanLogFileName by mutableStateOf<String?>(null)
        private set

    val leverCandidateIds = LEVER_CANDIDATE_IDS

    /** Polling continuo dei blocchi gia' in catalogo, sul trasporto attivo. */
    var isCatalogMonitorRunning by mutableStateOf(false)
        private set

    /**
     * This holds the latest usable data bytes per block. A block keeps its previous bytes when a
     * round brings no usable answer.
     */
    var catalogMonitorValues by mutableStateOf<Map<ProbeTarget, List<Int>>>(emptyMap())
        private set

    /**
     * The list is built once with the view model, so each monitor round walks the same blocks in
     * the same order.
     */
    val catalogedBlocks: List<ProbeTarget> = ProbePlan.catalogedLiveBlocks()

    internal val byteChangeTracker = ByteChangeTracker()
    /**
     * Correlation uses these only when no log file is loaded, as chosen in activeEntries.
     */
    internal val recordedEntries = mutableListOf<DiscoveryLogEntry>()
    private var loadedEntries = emptyList<DiscoveryLogEntry>()
    /**
     * Reference values are keyed by sample timestamp in millis and filled by
     * computeImportedAlignment. Null means no usable alignment exists.
     */
    private var alignedImportedReference: Map<Long, Double>? = null
    private var loopJob: Job? = null
    internal var logWriter: DiscoveryLogWriter? = null
    private var currentLogFile: File? = null
    /**
     * Only markInstant sets this, and nothing in this class clears it.
     */
    internal var pendingMarker = false
    private var passiveJob: Job? = null
    internal var passiveLogWriter: PassiveMonitorLogWriter? = null
    private var sequentialScanJob: Job? = null
    private var sequentialScanWriter: LeverCandidateScanLogWriter? = null
    private var catalogMonitorJob: Job? = null

    fun startDiscovery() {
        if (isRunning) return
        // Only one mode may hold the discovery session at a time. The query mode itself returns
        // silently just above when it is already running.
        if (isPassiveMonitoring || isSequentialScanRunning || isCatalogMonitorRunning) {
            statusMessage = UiText.Res(R.string.discovery_status_stop_running_first)
            return
        }
        val session = repository.beginDiscoverySession()
        // On a null session nothing has been reset yet, so earlier samples and results stay in
        // place.
        if (session == null) {
            statusMessage = UiText.Res(R.string.discovery_status_no_connection)
            return
        }
        // Service and PID are joined into one hex command, so "21" and "01" give "2101".
        val command = (serviceInput.trim() + pidInput.trim()).uppercase()
        // The ECU is captured once, trimmed and uppercased, so later edits of the field don't
        // reach the running loop.
        val ecuAtRequestStart = ecuInput.trim().uppercase()
        isRunning = true
        statusMessage = null
        // Clearing loadedEntries too makes activeEntries use the new recorded samples rather than
        // a previously loaded file.
        recordedEntries.clear()
        loadedEntries = emptyList()
        byteChangeTracker.reset()
        sampleCount = 0
        // The loop lives in viewModelScope, so it is also cancelled when the view model is
        // cleared.
        loopJob =
            viewModelScope.launch {
                runDiscoverySession(ecuAtRequestStart, session, this@DiscoveryViewModel, command)
            }
    }

    /**
     * The session is ended and any recording is stopped even when no loop was running, so a CSV
     * opened with startRecording is closed here as well.
     */
    fun stopDiscovery() {
        loopJob?.cancel()
        loopJob = null
        isRunning = false
        repository.endDiscoverySession()
        stopRecording()
    }

    /**
     * Recording does not need the query loop, since it only prepares a writer. Each recording gets
     * a new file in the discovery directory, named after the current time in millis.
     */
    fun startRecording() {
        if (isRecording) return
        val logsDir = File(context.filesDir, DISCOVERY_DIR_NAME)
        val file = File(logsDir, "log_${System.currentTimeMillis()}.csv")
        logWriter = DiscoveryLogWriter(file)
        currentLogFile = file
        isRecording = true
    }

    /**
     * With no writer open, this only resets the flag.
     */
    fun stopRecording() {
        logWriter?.close()
        logWriter = null
        isRecording = false
    }

    fun markInstant() {
        pendingMarker = true
        statusMessage = UiText.Res(R.string.discovery_status_marked)
    }

    /** Elenco dei file di log gia' registrati, dal piu' recente. */
    fun listLogFiles(): List<File> {
        // listFiles gives null when the directory is missing or unreadable, and that becomes an
        // empty list. The listing also includes the passive and lever scan CSVs written to the
        // same directory.
        val logsDir = File(context.filesDir, DISCOVERY_DIR_NAME)
        return logsDir.listFiles()?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /** Monitoraggio passivo: ascolta il traffico CAN senza inviare comandi. */
    fun startPassiveMonitor(durationSeconds: Int) {
        // This also refuses when passive monitoring is already on, and then shows the stop-query
        // message instead of returning silently.
        if (isPassiveMonitoring || isRunning || isSequentialScanRunning || isCatalogMonitorRunning) {
            statusMessage = UiText.Res(R.string.discovery_status_stop_query_first)
            return
        }
        val session = repository.beginDiscoverySession()
        if (session == null) {
            statusMessage = UiText.Res(R.string.discovery_status_no_connection)
            return
        }
        // The writer is handed to the coroutine directly, and passiveLogWriter keeps a reference
        // so stopPassiveMonitor can close it.
        val logsDir = File(context.filesDir, DISCOVERY_DIR_NAME)
        val file = File(logsDir, "passive_${System.currentTimeMillis()}.csv")
        val writer = PassiveMonitorLogWriter(file)
        passiveLogWriter = writer
        passiveLogFileName = file.name
        passiveFrameCount = 0
        lastPassiveFrame = null
        isPassiveMonitoring = true
        statusMessage = null
        passiveJob =
            viewModelScope.launch {
                runPassiveMonitor(session, durationSeconds, this@DiscoveryViewModel, writer)
            }
    }

    fun stopPassiveMonitor() {
        passiveJob?.cancel()
        passiveJob = null
        passiveLogWriter?.close()
        passiveLogWriter = null
        isPassiveMonitoring = false
        repository.endDiscoverySession()
    }

    /**
     * Scansione guidata della leva cambio: un candidato alla volta, ciascuno ascoltato per una
     * finestra di tempo fissa, registrando nel CSV i frame ricevuti.
     */
    fun startSequentialLeverScan(perCandidateDurationSeconds: Int = DEFAULT_CANDIDATE_DURATION_SECONDS) {
        if (isSequentialScanRunning || isPassiveMonitoring || isRunning || isCatalogMonitorRunning) {
            statusMessage = UiText.Res(R.string.discovery_status_stop_running_first)
            return
        }
        val session = repository.beginDiscoverySession()
        if (session == null) {
            statusMessage = UiText.Res(R.string.discovery_status_no_connection)
            return
        }
        val logsDir = File(context.filesDir, DISCOVERY_DIR_NAME)
        val file = File(logsDir, "lever_scan_${System.currentTimeMillis()}.csv")
        val writer = LeverCandidateScanLogWriter(file)
        sequentialScanWriter = writer
        sequentialScanLogFileName = file.name
        // Every candidate starts at zero, so a candidate that sees no frame still appears in the
        // final summary.
        sequentialScanFrameCounts = LEVER_CANDIDATE_IDS.associateWith { 0 }
        isSequentialScanRunning = true
        statusMessage = null
        sequentialScanJob =
            viewModelScope.launch {
                try {
                    // Candidates are handled one after another in list order. Each passiveMonitor
                    // call gets the window in millis (10 s becomes 10_000 ms) and the candidate ID
                    // to listen for.
                    for ((index, candidateId) in LEVER_CANDIDATE_IDS.withIndex()) {
                        sequentialScanInstruction = candidateInstruction(index, LEVER_CANDIDATE_IDS.size, candidateId)
                        var framesThisCandidate = 0
                        session.passiveMonitor(
                            perCandidateDurationSeconds * 1_000L,
                            candidateId,
                        ) { timestamp, line ->
                            writer.append(timestamp, candidateId, line)
                            // The count is kept per candidate and written into the shared map
                            // under that candidate's key.
                            framesThisCandidate++
                            sequentialScanFrameCounts = sequentialScanFrameCounts + (candidateId to framesThisCandidate)
                        }
                    }
                    sequentialScanInstruction = null
                    // The summary lists counts in candidate order, for example "399: 12 frame,
                    // 127: 0 frame, 394: 5 frame".
                    statusMessage =
                        UiText.Res(
                            R.string.discovery_status_scan_complete,
                            sequentialScanFrameCounts.entries.joinToString(", ") { "${it.key}: ${it.value} frame" },
                        )
                } finally {
                    // This finally block runs on completion, on an exception and on cancellation,
                    // so the writer is closed and the session ended in every case.
                    writer.close()
                    sequentialScanWriter = null
                    isSequentialScanRunning = false
                    repository.endDiscoverySession()
                }
            }
    }

    /**
     * The instruction is cleared here because the coroutine's finally block leaves it as it was.
     */
    fun stopSequentialLeverScan() {
        sequentialScanJob?.cancel()
        sequentialScanJob = null
        sequentialScanWriter?.close()
        sequentialScanWriter = null
        isSequentialScanRunning = false
        sequentialScanInstruction = null
        repository.endDiscoverySession()
    }

    /**
     * Interroga a ciclo i blocchi gia' catalogati sulla sessione di discovery, finche' non viene
     * fermato; mostra solo i byte grezzi delle risposte.
     */
    fun startCatalogMonitor() {
        if (isCatalogMonitorRunning || isRunning || isPassiveMonitoring || isSequentialScanRunning) {
            statusMessage = UiText.Res(R.string.discovery_status_stop_running_first)
            return
        }
        val session = repository.beginDiscoverySession()
        if (session == null) {
            statusMessage = UiText.Res(R.string.discovery_status_no_connection)
            return
        }
        isCatalogMonitorRunning = true
        statusMessage = null
        catalogMonitorValues = emptyMap()
        catalogMonitorJob =
            viewModelScope.launch {
                try {
                    // This remembers the ECU whose header was set last, so the setup commands are
                    // sent only when the next block belongs to a different ECU. Starting at null
                    // makes the first block always send them.
                    var currentEcu: String? = null
                    while (isActive) {
                        for (target in catalogedBlocks) {
                            if (!isActive) break
                            // Al cambio di ECU: ATSH + ATCRA + 1003 prima delle query al modulo.
                            if (target.ecu != currentEcu) {
                                // Only the reply to ATSH is checked for a lost connection; the
                                // replies to ATCRA and 1003 are not read.
                                if (session.sendRaw("ATSH ${target.ecu}").isDisconnected()) {
                                    statusMessage = UiText.Res(R.string.discovery_status_connection_lost)
                                    return@launch
                                }
                                session.sendRaw("ATCRA ${target.responseId}")
                                session.sendRaw("1003")
                            }
                            val response = session.sendRaw(target.command)
                            // return@launch still runs the finally block, which clears the running
                            // flag and ends the session.
                            if (response.isDisconnected()) {
                                statusMessage = UiText.Res(R.string.discovery_status_connection_lost)
                                return@launch
                            }
                            val encoded = ObdResponseCodec.encode(response)
                            // Any assembler result other than Complete gives null, so the block
                            // keeps its previous bytes.
                            val dataBytes = (IsoTpFrameAssembler.assemble(encoded) as? FrameAssemblyResult.Complete)?.dataBytes
                            // Una risposta negativa (7F) viene ignorata; si riprova al prossimo giro.
                            if (dataBytes != null && dataBytes.isNotEmpty() && dataBytes.first() != NEGATIVE_RESPONSE_SERVICE_ID) {
                                catalogMonitorValues = catalogMonitorValues + (target to dataBytes)
                            }
                            // currentEcu is updated after every block, whether or not its answer
                            // was usable.
                            currentEcu = target.ecu
                        }
                    }
                } catch (e: DisallowedCommandException) {
                    // The message of a refused command is shown as it is. When the message is
                    // null, the status is cleared.
                    statusMessage = e.message?.let { UiText.Raw(it) }
                } finally {
                    isCatalogMonitorRunning = false
                    repository.endDiscoverySession()
                }
            }
    }

    /**
     * Cancelling also runs the coroutine's finally block, so the flag reset and the session end
     * happen there as well.
     */
    fun stopCatalogMonitor() {
        catalogMonitorJob?.cancel()
        catalogMonitorJob = null
        isCatalogMonitorRunning = false
        repository.endDiscoverySession()
    }

    /** Istruzione per il candidato corrente: posizione nella scansione e azione richiesta sulla leva. */
    private fun candidateInstruction(
        candidateIndex: Int,
        total: Int,
        candidateId: String,
    ): UiText {
        // The position is 1-based for display, so index 0 of 3 is shown as 1 of 3.
        val position = candidateIndex + 1
        val move =
            when (candidateIndex) {
                0 -> UiText.Res(R.string.discovery_lever_move)
                total - 1 -> UiText.Res(R.string.discovery_lever_move_last)
                else -> UiText.Res(R.string.discovery_lever_move_again)
            }
        return UiText.Res(R.string.discovery_candidate_progress, candidateId, position, total, move)
    }

    /** Carica in memoria un log registrato, per l'analisi. */
    fun loadLogFile(file: File) {
        // A loaded file takes priority over recorded samples until a new query session clears it.
        loadedEntries = DiscoveryLogReader.read(file)
        statusMessage = UiText.Res(R.string.discovery_status_loaded_rows, loadedEntries.size, file.name)
    }

    /** Importa un CSV di log di riferimento. */
    fun importReferenceLog(text: String) {
        // Column choices are reset because indexes picked for the previous header may not fit the
        // new one. The header and row counts show 0 when parsing gives null.
        importedLog = GenericCsvParser.parse(text)
        importedTimeColumn = null
        importedSpeedColumn = null
        importedReferenceColumn = null
        statusMessage = UiText.Res(R.string.discovery_status_imported_log, importedLog?.header?.size ?: 0, importedLog?.rows?.size ?: 0)
    }

    /** Allinea il riferimento importato ai campioni usando la colonna velocita'. */
    fun computeImportedAlignment() {
        // This returns without any status when no log is imported or any of the three columns is
        // unset.
        val log = importedLog ?: return
        val timeColumn = importedTimeColumn ?: return
        val speedColumn = importedSpeedColumn ?: return
        val referenceColumn = importedReferenceColumn ?: return
        val entries = activeEntries()
        // Both series use the same time column. The speed series drives the alignment, and the
        // reference series supplies the values.
        val importedSpeedSeries = log.doubleSeries(timeColumn, speedColumn)
        val importedSeries = log.doubleSeries(timeColumn, referenceColumn)
        alignedImportedReference = ImportedReferenceAligner.align(entries, importedSpeedSeries, importedSeries)
        statusMessage =
            if (alignedImportedReference != null) {
                UiText.Res(R.string.discovery_status_align_ok)
            } else {
                UiText.Res(R.string.discovery_status_align_failed)
            }
    }

    /**
     * Loaded entries are preferred. When none are loaded, the recorded list itself is returned.
     */
    private fun activeEntries(): List<DiscoveryLogEntry> = if (loadedEntries.isNotEmpty()) loadedEntries else recordedEntries

    /** Esegue l'analisi di correlazione sui dati correnti col riferimento scelto. */
    fun runCorrelation() {
        val entries = activeEntries()
        if (entries.isEmpty()) {
            statusMessage = UiText.Res(R.string.discovery_status_no_samples)
            return
        }
        // echoByteCount e' derivato da cio' che l'utente ha digitato come PID.
        val echoByteCount = (pidInput.trim().length / 2) + 1
        correlationResults =
            when (referenceKind) {
                ReferenceKind.SPEED ->
                    CorrelationAnalyzer.analyze(entries, echoByteCount) { entry ->
                        entry.speedKmh?.toDouble()
                    }

                ReferenceKind.RPM ->
                    CorrelationAnalyzer.analyze(entries, echoByteCount) { entry ->
                        entry.engineRpm?.toDouble()
                    }

                ReferenceKind.IMPORTED -> {
                    val aligned = alignedImportedReference
                    if (aligned == null) {
                        statusMessage = UiText.Res(R.string.discovery_status_align_first)
                        emptyList()
                    } else {
                        // The lookup is by exact timestamp, so a sample without an aligned value
                        // gives null for that entry.
                        CorrelationAnalyzer.analyze(entries, echoByteCount) { entry -> aligned[entry.timestampMillis] }
                    }
                }
            }
    }

    /**
     * Accetta un candidato: aggiunge il segnale alle definizioni PID della ECU inserita e le salva
     * con la stessa validazione delle definizioni.
     */
    fun acceptCandidate(
        candidate: CorrelationCandidate,
        signalId: String,
        label: String,
        unit: String,
        byteLength: Int,
        signed: Boolean,
        min: Double,
        max: Double,
    ) {
        val signal =
            PidCandidateBuilder.buildSignal(
                candidate,
                signalId,
                label,
                unit,
                byteLength,
                signed,
                min,
                max,
            )
        val expectedFrames = expectedFramesInput.trim().toIntOrNull() ?: 1
        val requestEcu = ecuInput.trim().uppercase()
        // Every request ID answers on its ID + 8, as 7E0 on 7E8 and 747 on 74F.
        val responseEcu = ProbePlan.responseIdOf(requestEcu)
        // The definition ID joins the lowercased ECU with the service and PID, so 7E2, 21 and 01
        // give discovery_7e2_2101. The service and PID themselves are only trimmed here, not
        // uppercased.
        val updated =
            PidCandidateBuilder.mergeSignal(
                pidDefinitions.definitions.value,
                requestEcu,
                responseEcu,
                serviceInput.trim(),
                pidInput.trim(),
                expectedFrames,
                PidPriority.MEDIUM,
                "discovery_${requestEcu.lowercase()}_${serviceInput.trim()}${pidInput.trim()}",
                signal,
            )
        val result = pidDefinitions.saveDefinitions(updated)
        // A success names the added signal, validation errors are joined with "; ", and a parse
        // failure shows its own message.
        statusMessage =
            when (result) {
                is PidLoadResult.Success -> UiText.Res(R.string.discovery_status_signal_added, signalId)
                is PidLoadResult.ValidationFailed -> UiText.Raw(result.errors.joinToString("; "))
                is PidLoadResult.ParseFailed -> UiText.Raw(result.message)
            }
        // The restart is launched after every save attempt, whatever its result, so it does not
        // block this call.
        viewModelScope.launch { repository.restart() }
    }

    override fun onCleared() {
        // All four modes are stopped, and each stop ends the discovery session.
        stopDiscovery()
        stopPassiveMonitor()
        stopSequentialLeverScan()
        stopCatalogMonitor()
    }

    private companion object {
        /**
         * Every writer and listLogFiles share this name, so all CSVs land in one directory under
         * filesDir.
         */
        const val DISCOVERY_DIR_NAME = "discovery"
        const val DEFAULT_CANDIDATE_DURATION_SECONDS = 10

        // Service ID di una risposta negativa.
        const val NEGATIVE_RESPONSE_SERVICE_ID = 0x7F

        /**
         * This order is both the scan order and the order of the final summary.
         */
        val LEVER_CANDIDATE_IDS = listOf("399", "127", "394")
    }
}

/** Errore di trasporto non connesso, distinto da una risposta negativa del modulo. */
internal fun ObdResponse.isDisconnected(): Boolean = this is ObdResponse.Error && message == "trasporto non connesso"
