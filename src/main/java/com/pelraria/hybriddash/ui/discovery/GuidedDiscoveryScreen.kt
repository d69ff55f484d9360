/*
 * Builds a guided signal-discovery screen in Compose, driven entirely by a
 * GuidedDiscoveryViewModel whose phase decides which panels appear. Scanning or a running script
 * shows a progress panel with cancel. The ready and results phases show the setup card, where
 * scans and scripts start. The results phase also lists ranked byte candidates per target. Picking
 * a candidate sets a screen-level pair that opens an inline save dialog. Its confirm passes the
 * typed id and label back to the view model's accept, then clears the pair.
 */
package com.pelraria.hybriddash.ui.discovery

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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.discovery.DiscreteCandidate
import com.pelraria.hybriddash.core.discovery.GuidedScript
import com.pelraria.hybriddash.ui.common.asString
import com.pelraria.hybriddash.ui.theme.ChamferedShape
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.Section
import com.pelraria.hybriddash.ui.theme.SectionCard
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.numericMedium

/**
 * Results shows at most this many candidates per target in list order: a target with 5 candidates
 * shows its first 3, and one with 2 shows both.
 */
private const val MAX_CANDIDATES_PER_TARGET = 3

// Button labels, held once in ComposableSingletons.
private val setupScanButtonLabel = ComposableSingletons.GuidedDiscovery.quickScanText
private val setupDeepScanButtonLabel = ComposableSingletons.GuidedDiscovery.fullScanText
private val scanProgressCancelLabel = ComposableSingletons.GuidedDiscovery.cancelText
/**
 * The scan-progress and step cancel buttons read the same label object, so changing one label
 * changes both.
 */
private val stepCancelLabel = ComposableSingletons.GuidedDiscovery.cancelText
private val singleClearAcceptLabel = ComposableSingletons.GuidedDiscovery.confirmSaveText
private val acceptDialogSaveLabel = ComposableSingletons.GuidedDiscovery.saveText

/**
 * Wizard guidato di scoperta dei segnali.
 *
 * Steps:
 * 1. Scansione degli indirizzi alla ricerca dei blocchi che rispondono.
 * 2. Lista blocchi trovati + script di test guidati.
 * 3. Esecuzione step-by-step con istruzioni e conto alla rovescia.
 * 4. Risultati + tap → dialogo di salvataggio come mapping discreto.
 */
@Composable
fun GuidedDiscoveryScreen(
    onBack: () -> Unit,
    viewModel: GuidedDiscoveryViewModel = hiltViewModel(),
) {
    // Candidate selected for accepting as a discrete mapping.
    var acceptingCandidate by remember {
        // Null means no dialog is open; a non-null pair carries both the target group and the
        // chosen candidate, because accept needs both. It is cleared on dismiss and after a
        // successful accept.
        mutableStateOf<Pair<GuidedDiscoveryViewModel.TargetCandidates, DiscreteCandidate>?>(null)
    }

    // Background is applied before safeDrawingPadding so the dark colour also fills behind system
    // bars, while content is inset; the whole column scrolls, so long result lists stay reachable.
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
            Text(
                stringResource(R.string.guided_title),
                style = numericMedium,
                color = ChrPalette.textPrimary,
            )
            Text(
                stringResource(R.string.action_close),
                style = labelSmall,
                color = ChrPalette.electricFlow,
                modifier = Modifier.clickable(onClick = onBack),
            )
        }
        // The status message is independent of phase and stays visible whenever the view model
        // holds one, including during scans and results.
        viewModel.statusMessage?.let { msg ->
            Text(msg.asString(), style = labelSmall, color = ChrPalette.thermalFlow)
        }

        // Only these two phases get a progress panel; every other phase adds nothing at this
        // point.
        when (viewModel.phase) {
            GuidedDiscoveryViewModel.Phase.SCANSIONE -> ScanProgress(viewModel)
            GuidedDiscoveryViewModel.Phase.PROCEDURA -> StepInProgress(viewModel)
            else -> Unit
        }

        // ── Step 1: setup (scan + script) ────────────────────────────────────
        if (
            viewModel.phase == GuidedDiscoveryViewModel.Phase.PRONTA ||
            viewModel.phase == GuidedDiscoveryViewModel.Phase.RISULTATI
        ) {
            // Setup is also shown in the results phase, so a new scan or script can be started
            // without leaving the results.
            Section(stringResource(R.string.guided_section_setup)) {
                SectionCard {
                    Setup(viewModel)
                }
            }
        }

        // ── Risultati ranked ─────────────────────────────────────────────────
        if (viewModel.phase == GuidedDiscoveryViewModel.Phase.RISULTATI) {
            // When the view model reports a single clear candidate, the ranked list and the
            // id/label dialog are skipped entirely, and acceptance goes straight to
            // acceptSingleClear.
            val singleClear = viewModel.singleClearCandidate
            Section(stringResource(R.string.guided_section_candidates)) {
                SectionCard {
                    if (singleClear != null) {
                        SingleClearResult(singleClear, viewModel::acceptSingleClear)
                    } else {
                        // Tapping a row only records the pair; the dialog at the end of this
                        // column appears because of that state change.
                        Results(viewModel) { tc, c -> acceptingCandidate = tc to c }
                    }
                }
            }
        }

        // ── Accept dialog (dentro la schermata, niente Navigation) ───────────
        acceptingCandidate?.let { (tc, candidate) ->
            AcceptDiscreteDialog(
                candidate = candidate,
                onDismiss = { acceptingCandidate = null },
                onAccept = { id, label ->
                    viewModel.accept(tc, candidate, id, label)
                    acceptingCandidate = null
                },
            )
        }
    }
}

// ── Sub-composables ──────────────────────────────────────────────────────────

/** Step 1: button di scan + liste blocchi + script menu. */
@Composable
private fun Setup(model: GuidedDiscoveryViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.guided_step1_hint), style = labelSmall, color = ChrPalette.textSecondary)

        // Scan buttons
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons call the same scan entry point and differ only in the deep flag.
            Button(onClick = { model.scan(deep = false) }) { setupScanButtonLabel() }
            Button(onClick = { model.scan(deep = true) }) { setupDeepScanButtonLabel() }
        }

        // Found targets
        if (model.liveTargets.isNotEmpty()) {
            // Targets are joined on one line, e.g. two targets of 8 and 4 bytes render as "A (8
            // byte)  ·  B (4 byte)".
            Text(
                model.liveTargets.joinToString("  ·  ") { "${it.target.label} (${it.byteCount} byte)" },
                style = labelSmall,
                color = ChrPalette.textPrimary,
            )
            Text(stringResource(R.string.guided_step2_hint), style = labelSmall, color = ChrPalette.textSecondary)

            // Script menu — each button runs a guided script
            for (script in GuidedScript.ALL) {
                // Script buttons only exist once at least one target has been found, so a script
                // cannot be started before a scan has produced targets.
                Button(onClick = { model.runScript(script) }) {
                    // A nameRes of 0 means no string resource, so the script's own name is shown
                    // instead.
                    Text(if (script.nameRes != 0) stringResource(script.nameRes) else script.name)
                }
            }
        }
    }
}

/** Fase SCANSIONE: progresso della scoperta degli indirizzi. */
@Composable
private fun ScanProgress(model: GuidedDiscoveryViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Raw counters from the view model, e.g. 12 probed out of 40 shows "12 / 40".
        Text("${model.scanDone} / ${model.scanTotal}", style = numericMedium, color = ChrPalette.textPrimary)
        // With no current target, a generic "trying addresses" text is shown instead of a target
        // label.
        val trying = model.currentTarget
            ?.let { stringResource(R.string.guided_trying_target, it.label) }
            ?: stringResource(R.string.guided_trying_addresses)
        Text(trying, style = labelSmall, color = ChrPalette.textSecondary)
        // Numero di blocchi già trovati durante la scansione.
        if (model.liveTargets.isNotEmpty()) {
            Text(
                stringResource(R.string.guided_blocks_found_so_far, model.liveTargets.size),
                style = labelSmall,
                color = ChrPalette.electricFlow,
            )
        }
        // The same cancel handler is wired here and in the step panel.
        Button(onClick = model::cancel) { scanProgressCancelLabel() }
    }
}

/** Step 3: step-by-step countdown + istruzioni. */
@Composable
private fun StepInProgress(model: GuidedDiscoveryViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // stepIndex is zero-based, so it is shifted for display: index 0 with 4 steps reads as
        // step 1 of 4.
        Text(
            stringResource(R.string.guided_step_progress, model.stepIndex + 1, model.stepCount),
            style = labelSmall,
            color = ChrPalette.textSecondary,
        )
        model.currentStep?.let { step ->
            val text = when {
                // An instructionRes of 0 means the step carries plain text; otherwise the resource
                // is formatted, with the argument only when one is present.
                step.instructionRes == 0 -> step.instruction
                step.instructionArg != null ->
                    stringResource(step.instructionRes, step.instructionArg)
                else -> stringResource(step.instructionRes)
            }
            Text(text, style = numericMedium, color = ChrPalette.textPrimary)
        }
        // secondsLeft is shown as a bare number and updates as the view model's state changes.
        Text("${model.secondsLeft}", style = numericMedium, color = ChrPalette.electricFlow)
        Button(onClick = model::cancel) { stepCancelLabel() }
    }
}

/** Risultato a candidato unico: mostra il byte trovato e chiede conferma. */
@Composable
private fun SingleClearResult(
    tc: GuidedDiscoveryViewModel.TargetCandidates,
    onAccept: () -> Unit,
) {
    // single() throws unless the list holds exactly one element, so callers must only pass a group
    // with one candidate, as the single-clear path does.
    val c = tc.candidates.single()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.guided_single_candidate), style = labelSmall, color = ChrPalette.textSecondary)
        Text("${tc.target.target.label} · byte ${c.byteOffset}", style = numericMedium, color = ChrPalette.textPrimary)
        // Each recorded step's value is shown as key=value separated by two spaces, e.g. "0=1  1=3
        // 2=4".
        Text(
            c.valuePerStep.entries.joinToString("  ") { "${it.key}=${it.value}" },
            style = labelSmall,
            color = ChrPalette.electricFlow,
        )
        Button(onClick = onAccept) { singleClearAcceptLabel() }
    }
}

/** Risultati: N top-candidati per blocco, tap per accettare. */
@Composable
private fun Results(model: GuidedDiscoveryViewModel, onAccept: (GuidedDiscoveryViewModel.TargetCandidates, DiscreteCandidate) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Every candidate row is its own click target and passes back both its group and itself,
        // so accept knows which target the byte belongs to.
        for (tc in model.results) {
            for (c in tc.candidates.take(MAX_CANDIDATES_PER_TARGET)) {
                Column(
                    modifier = Modifier.clickable { onAccept(tc, c) },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("${tc.target.target.label} · byte ${c.byteOffset}", style = labelSmall, color = ChrPalette.textPrimary)
                    Text(
                        c.valuePerStep.entries.joinToString("  ") { "${it.key}=${it.value}" },
                        style = labelSmall,
                        color = ChrPalette.electricFlow,
                    )
                }
            }
        }
    }
}

/** Dialogo inline: scrivi signalId + label, conferma accettazione. */
@Composable
private fun AcceptDiscreteDialog(
    candidate: DiscreteCandidate,
    onDismiss: () -> Unit,
    onAccept: (String, String) -> Unit,
) {
    // Fields start prefilled with these defaults. The state lives only while the dialog is
    // composed, so closing and reopening resets them. Selecting another candidate while the dialog
    // is open keeps the typed text.
    var signalId by remember { mutableStateOf("shift_position") }
    var displayName by remember { mutableStateOf("leva") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChrPalette.surface, ChamferedShape())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.guided_save_byte, candidate.byteOffset), style = labelSmall, color = ChrPalette.textPrimary)
        Text(stringResource(R.string.guided_id_hint), style = labelSmall, color = ChrPalette.textSecondary)
        OutlinedTextField(value = signalId, onValueChange = { signalId = it }, textStyle = labelSmall)
        OutlinedTextField(value = displayName, onValueChange = { displayName = it }, textStyle = labelSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The current field text is passed as typed, with no trimming or validation here; the
            // caller clears the selection after calling accept.
            Button(onClick = { onAccept(signalId, displayName) }) { acceptDialogSaveLabel() }
            // Cancel is a clickable text rather than a button; it only clears the selection, and
            // nothing is saved.
            Text(
                stringResource(R.string.action_cancel),
                style = labelSmall,
                color = ChrPalette.textSecondary,
                modifier = Modifier.clickable(onClick = onDismiss),
            )
        }
    }
}
