/*
 * Backs a fuel-consumption calibration screen. It shows the totalizer's running estimates and
 * keeps the user's typed actual values as Compose state. From those it proposes a new correction
 * factor, and applying it saves the factor and restarts the totalizer. Editing either input clears
 * any pending proposal and confirmation.
 */
package com.pelraria.hybriddash.ui.calibration

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.pelraria.hybriddash.core.ConsumptionPreferences
import com.pelraria.hybriddash.core.PersistentFuelTotalizer
import com.pelraria.hybriddash.core.calc.ConsumptionCalibration
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class CalibrationViewModel @Inject constructor(
    private val consumptionPreferences: ConsumptionPreferences,
    private val totalizer: PersistentFuelTotalizer,
) : ViewModel() {

    /**
     * These are the totalizer's own flows, so they update live while driving.
     */
    val estimatedDistanceKm: StateFlow<Double> = totalizer.totalDistanceKm
    val estimatedLiters: StateFlow<Double> = totalizer.totalLiters

    /**
     * The raw text is kept as typed; it is parsed only when a proposal is computed.
     */
    var actualDistanceKmText by mutableStateOf("")
        private set
    var actualLitersText by mutableStateOf("")
        private set

    var proposedFactor by mutableStateOf<Double?>(null)
        private set

    var savedConfirmation by mutableStateOf(false)
        private set

    /**
     * Read from preferences on every access, so it reflects a factor just applied.
     */
    val currentCorrectionFactor: Double
        get() = consumptionPreferences.correctionFactor

    fun updateActualDistance(text: String) {
        actualDistanceKmText = text
        // Clearing here ensures applyProposal never uses a factor computed from older input.
        proposedFactor = null
        savedConfirmation = false
    }

    fun updateActualLiters(text: String) {
        actualLitersText = text
        proposedFactor = null
        savedConfirmation = false
    }

    fun computeProposal(): Boolean {
        // A comma is accepted as the decimal separator, so "12,5" parses as 12.5; unparsable text
        // yields no proposal.
        val actual = actualLitersText.replace(',', '.').toDoubleOrNull()
        proposedFactor = if (actual != null) {
            // Uses the estimated liters at the moment of the call together with the current stored
            // factor.
            ConsumptionCalibration.proposeCorrectionFactor(
                currentFactor = consumptionPreferences.correctionFactor,
                estimatedLiters = estimatedLiters.value,
                actualLiters = actual,
            )
        } else {
            null
        }
        // True only when a factor is available to apply.
        return proposedFactor != null
    }

    fun applyProposal() {
        // Does nothing when there is no pending proposal.
        proposedFactor?.let { factor ->
            consumptionPreferences.correctionFactor = factor
            // The reset means later estimates accumulate only under the new factor.
            totalizer.reset()

            actualDistanceKmText = ""
            actualLitersText = ""
            proposedFactor = null
            savedConfirmation = true
        }
    }

    /**
     * Azzera il totalizzatore di distanza e carburante senza modificare
     * il fattore di correzione.
     */
    fun resetTotalizerOnly() {
        // Input texts are kept; only the proposal and confirmation are cleared.
        totalizer.reset()
        proposedFactor = null
        savedConfirmation = false
    }
}
