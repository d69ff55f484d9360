/*
 * Builds the signal discovery screen as one scrolling column of sections, each a thin view over
 * DiscoveryViewModel. Text fields and choices write straight into its properties, StartStop
 * buttons call its paired start and stop methods, and its result properties are read back on every
 * recomposition. Apart from the view model, the screen keeps only the file-import launcher, the
 * candidate being accepted and the chosen durations. Accepting a correlation candidate goes
 * through a dialog that collects id, label and unit, then derives the signal's physical range from
 * the candidate's scale and offset before calling acceptCandidate.
 */
package com.pelraria.hybriddash.ui.discovery

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.discovery.CorrelationCandidate
import com.pelraria.hybriddash.ui.common.asString
import com.pelraria.hybriddash.ui.common.shareCsv
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.Section
import com.pelraria.hybriddash.ui.theme.SectionCard
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.numericMedium
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * These are the passive listening choices in seconds; the screen starts on the second entry, 60.
 */
private val PASSIVE_DURATIONS_SECONDS = listOf(30, 60, 120, 300)
/**
 * These are the per-candidate durations for the lever scan; the default is again the second entry,
 * 10 seconds.
 */
private val CANDIDATE_DURATIONS_SECONDS = listOf(5, 10, 20)

/**
 * Ricerca dei segnali: richiesta grezza a un'ECU con i byte che cambiano evidenziati,
 * registrazione in CSV, riferimento importato e correlazione, ascolto passivo, scansione della
 * leva e monitor dei blocchi in catalogo.
 */
@Composable
fun DiscoveryScreen(
    onBack: () -> Unit,
    onOpenGuided: () -> Unit,
    viewModel: DiscoveryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The system picker passes null when the user cancels, and then nothing is imported. The
    // import runs in the screen's coroutine scope, so leaving the screen cancels it.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importReferenceText(context, uri, viewModel) }
    }
    // Candidate whose accept dialog is open; null hides the dialog.
    var accepting by remember { mutableStateOf<CorrelationCandidate?>(null) }

    // Padding comes before verticalScroll, so the 24 dp margin stays fixed while the content
    // scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChrPalette.deepBackground)
            .safeDrawingPadding()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ───────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The title reuses the dashboard's discovery link text, so both read the same.
            Text(stringResource(R.string.dashboard_discovery_link), style = numericMedium, color = ChrPalette.textPrimary)
            Text(
                stringResource(R.string.action_back),
                style = labelSmall,
                color = ChrPalette.electricFlow,
                modifier = Modifier.clickable(onClick = onBack),
            )
        }
        Button(onClick = onOpenGuided, content = ComposableSingletons.openGuidedText)
        // The status text appears only while the view model holds a message; asString resolves it
        // during composition.
        viewModel.statusMessage?.let { Text(it.asString(), style = labelSmall, color = ChrPalette.thermalFlow) }

        // ── Richiesta grezza ─────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_raw_request)) {
            SectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each field is a plain two-way binding: every keystroke is written into the
                    // view model, and the next recomposition reads it back. These labels are fixed
                    // and not localized.
                    Field("ECU", viewModel.ecuInput, Modifier.weight(1f)) { viewModel.ecuInput = it }
                    Field("SID", viewModel.serviceInput, Modifier.weight(1f)) { viewModel.serviceInput = it }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("PID", viewModel.pidInput, Modifier.weight(1f)) { viewModel.pidInput = it }
                    Field("Frame", viewModel.expectedFramesInput, Modifier.weight(1f)) { viewModel.expectedFramesInput = it }
                }
                // A single button starts the request loop or stops it, depending on isRunning.
                StartStop(
                    running = viewModel.isRunning,
                    startLabel = R.string.discovery_action_start,
                    stopLabel = R.string.discovery_action_stop,
                    onStart = viewModel::startDiscovery,
                    onStop = viewModel::stopDiscovery,
                )
            }
        }

        // ── Risposta ─────────────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_raw_response)) {
            SectionCard {
                // The raw adapter text is shown only once there is one.
                viewModel.lastRawResponse?.let { Text(it, style = labelSmall, color = ChrPalette.textSecondary) }
                // Colour comes from byteHighlights at the same index; a byte beyond the end of
                // that list counts as static.
                viewModel.lastParsedBytes?.let { bytes ->
                    // Bytes that changed recently are lit, the static ones stay gray.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        bytes.forEachIndexed { index, value ->
                            val live = viewModel.byteHighlights.getOrElse(index) { false }
                            Text(
                                hex(value),
                                style = labelSmall,
                                color = if (live) ChrPalette.electricFlow else ChrPalette.textSecondary,
                            )
                        }
                    }
                }
                // This shows the number of samples the view model has collected, as in n = 42.
                Text("n = ${viewModel.sampleCount}", style = labelSmall, color = ChrPalette.textSecondary)
            }
        }

        // ── Registrazione ────────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_recording)) {
            SectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StartStop(
                        running = viewModel.isRecording,
                        startLabel = R.string.discovery_recording_start,
                        stopLabel = R.string.discovery_recording_stop,
                        onStart = viewModel::startRecording,
                        onStop = viewModel::stopRecording,
                    )
                    // MarkInstantAction is built once per view model instance, so recomposition
                    // keeps the same click handler.
                    Button(onClick = remember(viewModel) { MarkInstantAction(viewModel) }, content = ComposableSingletons.markInstantText)
                }
                Text(stringResource(R.string.discovery_recorded_logs), style = labelSmall, color = ChrPalette.textSecondary)
                // Read again on each composition, so a recording just stopped shows up.
                val shareTitle = stringResource(R.string.discovery_share_log_title)
                for (file in viewModel.listLogFiles()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            file.name,
                            style = labelSmall,
                            color = ChrPalette.textPrimary,
                            modifier = Modifier.weight(1f).clickable { viewModel.loadLogFile(file) },
                        )
                        // Sharing reads the file's whole text at the moment of the tap and passes
                        // it to shareCsv along with the file name.
                        Text(
                            stringResource(R.string.discovery_share),
                            style = labelSmall,
                            color = ChrPalette.electricFlow,
                            modifier = Modifier.clickable { shareCsv(context, file.name, file.readText(), shareTitle) },
                        )
                    }
                }
            }
        }

        // ── Riferimento importato ────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_reference)) {
            SectionCard {
                // Only text MIME types are offered in the picker, which includes text/csv.
                Button(onClick = { importLauncher.launch(arrayOf("text/*")) }, content = ComposableSingletons.importCsvText)
                // Column choices appear only after a log has been imported. Each choice stores an
                // index into the header, and alignment is computed only when the button below is
                // pressed.
                viewModel.importedLog?.let { log ->
                    ColumnChoice(R.string.discovery_column_time, log.header, viewModel.importedTimeColumn) { viewModel.importedTimeColumn = it }
                    ColumnChoice(R.string.discovery_column_speed, log.header, viewModel.importedSpeedColumn) { viewModel.importedSpeedColumn = it }
                    ColumnChoice(R.string.discovery_column_reference, log.header, viewModel.importedReferenceColumn) {
                        viewModel.importedReferenceColumn = it
                    }
                    Button(onClick = viewModel::computeImportedAlignment, content = ComposableSingletons.alignText)
                }
            }
        }

        // ── Correlazione ─────────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_correlation)) {
            SectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // There is one choice per ReferenceKind. The when has no else, so a new kind
                    // needs its own label here.
                    for (kind in ReferenceKind.entries) {
                        val label = when (kind) {
                            ReferenceKind.SPEED -> R.string.discovery_reference_speed
                            ReferenceKind.RPM -> R.string.discovery_reference_rpm
                            ReferenceKind.IMPORTED -> R.string.discovery_reference_imported
                        }
                        Choice(stringResource(label), viewModel.referenceKind == kind) { viewModel.referenceKind = kind }
                    }
                }
                Button(onClick = viewModel::runCorrelation, content = ComposableSingletons.runCorrelationText)
                // Each line uses Locale.ROOT, so the decimal separator is always a dot, and %+.2f
                // keeps the offset's sign. For example, byte 3 with r 0.982, scale 0.5 and offset
                // -40 over 120 samples reads byte 3  r=0.982  y=0.5000·x-40.00  (120).
                for (candidate in viewModel.correlationResults) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            String.format(
                                Locale.ROOT,
                                "byte %d  r=%.3f  y=%.4f·x%+.2f  (%d)",
                                candidate.byteOffset,
                                candidate.correlation,
                                candidate.estimatedScale,
                                candidate.estimatedOffset,
                                candidate.sampleCount,
                            ),
                            style = labelSmall,
                            color = ChrPalette.textPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        // Accept only records the candidate; the dialog at the end of the screen
                        // does the rest.
                        Text(
                            stringResource(R.string.discovery_accept),
                            style = labelSmall,
                            color = ChrPalette.electricFlow,
                            modifier = Modifier.clickable { accepting = candidate },
                        )
                    }
                }
            }
        }

        // ── Ascolto passivo ──────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_passive)) {
            SectionCard {
                Text(stringResource(R.string.discovery_passive_hint), style = labelSmall, color = ChrPalette.textSecondary)
                // The choice is held with remember inside this section, so it resets to 60 seconds
                // when the screen is recreated; it is read only when Start is pressed.
                var seconds by remember { mutableIntStateOf(PASSIVE_DURATIONS_SECONDS[1]) }
                Durations(PASSIVE_DURATIONS_SECONDS, seconds) { seconds = it }
                StartStop(
                    running = viewModel.isPassiveMonitoring,
                    startLabel = R.string.discovery_listen_start,
                    stopLabel = R.string.discovery_listen_stop,
                    onStart = { viewModel.startPassiveMonitor(seconds) },
                    onStop = viewModel::stopPassiveMonitor,
                )
                // The frame count goes into a localized string; the last frame and the log file
                // name appear once the view model has them.
                Text(stringResource(R.string.discovery_frames_received, viewModel.passiveFrameCount), style = labelSmall, color = ChrPalette.textPrimary)
                viewModel.lastPassiveFrame?.let { Text(it, style = labelSmall, color = ChrPalette.electricFlow) }
                viewModel.passiveLogFileName?.let { Text(it, style = labelSmall, color = ChrPalette.textSecondary) }
            }
        }

        // ── Scansione leva ───────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_lever_scan)) {
            SectionCard {
                Text(stringResource(R.string.discovery_lever_scan_hint), style = labelSmall, color = ChrPalette.textSecondary)
                Text(stringResource(R.string.discovery_duration_per_candidate), style = labelSmall, color = ChrPalette.textSecondary)
                // This follows the same pattern, defaulting to 10 seconds per candidate.
                var seconds by remember { mutableIntStateOf(CANDIDATE_DURATIONS_SECONDS[1]) }
                Durations(CANDIDATE_DURATIONS_SECONDS, seconds) { seconds = it }
                StartStop(
                    running = viewModel.isSequentialScanRunning,
                    startLabel = R.string.discovery_scan_start,
                    stopLabel = R.string.discovery_scan_stop,
                    onStart = { viewModel.startSequentialLeverScan(seconds) },
                    onStop = viewModel::stopSequentialLeverScan,
                )
                // The instruction is shown in the large style whenever the view model sets one.
                viewModel.sequentialScanInstruction?.let { Text(it.asString(), style = numericMedium, color = ChrPalette.textPrimary) }
                // There is one entry per candidate id with its frame count, and a missing count
                // shows as 0, as in A: 12  ·  B: 0.
                Text(
                    viewModel.leverCandidateIds.joinToString("  ·  ") { "$it: ${viewModel.sequentialScanFrameCounts[it] ?: 0}" },
                    style = labelSmall,
                    color = ChrPalette.textPrimary,
                )
                viewModel.sequentialScanLogFileName?.let { Text(it, style = labelSmall, color = ChrPalette.textSecondary) }
            }
        }

        // ── Monitor blocchi ──────────────────────────────────────────────────
        Section(stringResource(R.string.discovery_section_block_monitor)) {
            SectionCard {
                Text(stringResource(R.string.discovery_block_monitor_hint), style = labelSmall, color = ChrPalette.textSecondary)
                StartStop(
                    running = viewModel.isCatalogMonitorRunning,
                    startLabel = R.string.discovery_monitor_start,
                    stopLabel = R.string.discovery_monitor_stop,
                    onStart = viewModel::startCatalogMonitor,
                    onStop = viewModel::stopCatalogMonitor,
                )
                for (target in viewModel.catalogedBlocks) {
                    // Blocks with no values yet are skipped, so only targets that already have
                    // bytes are listed.
                    val bytes = viewModel.catalogMonitorValues[target] ?: continue
                    Text("${target.label}  ${bytes.joinToString(" ") { hex(it) }}", style = labelSmall, color = ChrPalette.textPrimary)
                }
            }
        }
    }

    // The dialog exists only while a candidate is set; it leaves composition on confirm or
    // dismiss, so its fields start empty each time it opens. The range is sorted with minOf and
    // maxOf because a negative scale inverts it: scale -0.5 and offset 100 give 100 and -27.5,
    // which are stored as -27.5..100.
    accepting?.let { candidate ->
        AcceptCandidateDialog(
            onDismiss = { accepting = null },
            onConfirm = { id, label, unit ->
                // One unsigned byte: the physical range is the candidate formula over 0..255.
                val low = candidate.estimatedOffset
                val high = candidate.estimatedOffset + 255 * candidate.estimatedScale
                viewModel.acceptCandidate(candidate, id, label, unit, 1, false, minOf(low, high), maxOf(low, high))
                accepting = null
            },
        )
    }
}

/**
 * This gives two uppercase hex digits with a leading zero: 10 gives 0A, and 255 gives FF.
 */
private fun hex(value: Int): String = "%02X".format(value)

/**
 * This single-line outlined field with the small label style serves every text input on this
 * screen.
 */
@Composable
private fun Field(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        textStyle = labelSmall,
        singleLine = true,
        modifier = modifier,
    )
}

/**
 * One button serves both actions: its click and its label follow running, so it flips once the
 * view model updates that flag.
 */
@Composable
private fun StartStop(running: Boolean, startLabel: Int, stopLabel: Int, onStart: () -> Unit, onStop: () -> Unit) {
    Button(onClick = if (running) onStop else onStart) {
        Text(stringResource(if (running) stopLabel else startLabel))
    }
}

/**
 * Selection is shown by colour alone: the electric colour when selected, the secondary text colour
 * otherwise.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        style = labelSmall,
        color = if (selected) ChrPalette.electricFlow else ChrPalette.textSecondary,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Each option's number is passed as text into the duration string, and the option equal to
 * selected is highlighted.
 */
@Composable
private fun Durations(options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        for (option in options) {
            Choice(stringResource(R.string.discovery_duration_seconds, option.toString()), option == selected) { onSelect(option) }
        }
    }
}

/** Scelta di una colonna del CSV importato, per indice. */
@Composable
private fun ColumnChoice(title: Int, header: List<String>, selected: Int?, onSelect: (Int) -> Unit) {
    Text(stringResource(title), style = labelSmall, color = ChrPalette.textSecondary)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        header.forEachIndexed { index, name -> Choice(name, index == selected) { onSelect(index) } }
    }
}

/**
 * The fields start empty and are trimmed on confirm, so an id typed with surrounding spaces
 * arrives without them; empty values are passed on as they are.
 */
@Composable
private fun AcceptCandidateDialog(onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit) {
    var id by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.discovery_new_signal_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Id", id, Modifier.fillMaxWidth()) { id = it }
                Field(stringResource(R.string.discovery_field_label), label, Modifier.fillMaxWidth()) { label = it }
                Field(stringResource(R.string.discovery_field_unit), unit, Modifier.fillMaxWidth()) { unit = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(id.trim(), label.trim(), unit.trim()) }) { Text(stringResource(R.string.discovery_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
