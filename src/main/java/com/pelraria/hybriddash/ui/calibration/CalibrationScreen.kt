/*
 * Shows a fuel calibration page: the distance and litres totalled since the last reset, two text
 * fields for the real refuel distance and litres, and buttons that ask the view model to compute a
 * proposed correction factor or only reset the totalizer. The two totals come from flows. The
 * field texts, current factor, proposal and confirmation flag are read straight from view-model
 * properties on each recomposition. Every button only forwards to a view-model method, and the
 * proposal and confirmation sections appear only while the view model exposes them.
 */
package com.pelraria.hybriddash.ui.calibration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.ui.theme.ChrButtonKind
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.ChrButton
import com.pelraria.hybriddash.ui.theme.PageGroup
import com.pelraria.hybriddash.ui.theme.PageTopBar
import com.pelraria.hybriddash.ui.theme.SectionCard
import com.pelraria.hybriddash.ui.theme.forStyle
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.titleMedium
import androidx.compose.ui.res.stringResource
import java.text.DecimalFormat

/**
 * The opt-in is required because FlowRow, used for the button row, is marked with
 * ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CalibrationScreen(
    onBack: () -> Unit,
    viewModel: CalibrationViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and the value shown is the flow's
    // latest value.
    val distance by viewModel.estimatedDistanceKm.collectAsStateWithLifecycle()
    val liters by viewModel.estimatedLiters.collectAsStateWithLifecycle()
    // The formatter is remembered so recomposition reuses one instance. With the pattern "0.00", 7
    // becomes "7.00" and 0.5 becomes "0.50". Its decimal separator follows the default locale.
    val format = remember { DecimalFormat("0.00") }

    // Modifier order matters here. The background comes before safeDrawingPadding, so it fills
    // behind the system bars. The scroll comes before the inner padding, so that padding scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChrPalette.deepBackground)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PageTopBar(title = forStyle(stringResource(R.string.calibration_title)), onBack = onBack)

        PageGroup(title = stringResource(R.string.calibration_since_reset)) {
            SectionCard {
                // Both totals use the same two-decimal format, e.g. 7 km and 0.5 L render as "7.00
                // km · 0.50 L".
                Text(
                    text = "${format.format(distance)} km · ${format.format(liters)} L",
                    color = ChrPalette.textPrimary,
                    style = titleMedium,
                )
                // The current factor is read as a plain property, not collected from a flow.
                Text(
                    text = forStyle(
                        stringResource(
                            R.string.calibration_current_factor,
                            format.format(viewModel.currentCorrectionFactor),
                        )
                    ),
                    color = ChrPalette.textSecondary,
                    style = labelSmall,
                )
            }
        }

        PageGroup(title = stringResource(R.string.calibration_refuel_data)) {
            // Raw text goes to the view model unparsed. The decimal keyboard is only a hint and
            // does not stop other characters from being pasted in.
            OutlinedTextField(
                value = viewModel.actualDistanceKmText,
                onValueChange = viewModel::updateActualDistance,
                label = { Text(stringResource(R.string.calibration_distance_label)) },
                singleLine = true,
                textStyle = titleMedium.copy(
                    color = ChrPalette.textPrimary,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = viewModel.actualLitersText,
                onValueChange = viewModel::updateActualLiters,
                label = { Text(stringResource(R.string.calibration_liters_label)) },
                singleLine = true,
                textStyle = titleMedium.copy(
                    color = ChrPalette.textPrimary,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // FlowRow moves the second button onto a new line when the width cannot fit both.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ChrButton(
                    stringResource(R.string.calibration_compute),
                    onClick = { viewModel.computeProposal() },
                    kind = ChrButtonKind.TONAL,
                )
                // No kind is passed, so ChrButton's default kind applies.
                ChrButton(
                    stringResource(R.string.calibration_reset_totalizer),
                    onClick = { viewModel.resetTotalizerOnly() },
                )
            }
        }

        // The block runs only when proposedFactor is non-null. The lambda parameter holds that
        // non-null value for the whole group.
        viewModel.proposedFactor?.also { factor ->
            PageGroup(title = stringResource(R.string.calibration_proposed_factor)) {
                Text(
                    text = format.format(factor),
                    color = ChrPalette.electricFlow,
                    style = titleMedium,
                )
                // Saving is offered only inside this group, so it cannot be pressed before a
                // proposal exists.
                ChrButton(
                    stringResource(R.string.calibration_save_and_reset),
                    onClick = { viewModel.applyProposal() },
                    kind = ChrButtonKind.TONAL,
                )
            }
        }

        // The confirmation is shown for as long as the view model keeps savedConfirmation true.
        if (viewModel.savedConfirmation) {
            Text(
                text = forStyle(stringResource(R.string.calibration_saved)),
                color = ChrPalette.textSecondary,
                style = labelSmall,
            )
        }
    }
}
