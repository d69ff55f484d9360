/*
 * Tests CalibrationViewModel against real ConsumptionPreferences and PersistentFuelTotalizer on
 * the Robolectric application. The view model takes its estimate from the totalizer, so the test
 * first feeds samples through drive(). It then checks input parsing, the proposed correction
 * factor and applying it. Fresh preference and totalizer instances read afterwards show what was
 * persisted.
 */
package com.pelraria.hybriddash.ui.calibration

import android.app.Application
import com.pelraria.hybriddash.core.ConsumptionPreferences
import com.pelraria.hybriddash.core.PersistentFuelTotalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalibrationViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = ConsumptionPreferences(app)
    private val totalizer = PersistentFuelTotalizer(app)
    private val viewModel = CalibrationViewModel(preferences, totalizer)

    /** One hour at 60 km/h burning 5 L/h, sampled every 30 s: 60 km and 5 L estimated. */
    private fun drive() {
        // i runs 0..120, giving 121 samples from 0 to 3,600,000 ms: 120 intervals of 30 s, one
        // hour in total.
        for (i in 0..120) totalizer.onSample(i * 30_000L, 60.0, 5.0)
    }

    @Test
    fun proposalIsSavedAndTheTotalizerResetOnlyWhenApplied() {
        drive()
        assertEquals(5.0, viewModel.estimatedLiters.value, 1e-9)

        // Unreadable litres: no proposal, and applying then changes nothing.
        viewModel.updateActualLiters("cinque")
        // The text doesn't parse, so computeProposal returns false and applyProposal has nothing
        // to apply. The factor stays 1.0 and the totalizer keeps its 5 L.
        assertFalse(viewModel.computeProposal())
        viewModel.applyProposal()
        assertEquals(1.0, preferences.correctionFactor, 0.0)
        assertEquals(5.0, totalizer.totalLiters.value, 1e-9)

        // 5.5 L at the pump against 5 L estimated: factor 1.1 (comma accepted), dropped by an edit.
        viewModel.updateActualLiters("5,5")
        assertTrue(viewModel.computeProposal())
        // 5.5 L actual against 5.0 L estimated gives 5.5 / 5.0 = 1.1.
        assertEquals(1.1, viewModel.proposedFactor!!, 1e-9)
        viewModel.updateActualDistance("61")
        // Any edit clears the proposal, so it has to be computed again before applyProposal saves
        // anything.
        assertNull(viewModel.proposedFactor)
        viewModel.computeProposal()
        viewModel.applyProposal()

        assertTrue(viewModel.savedConfirmation)
        assertEquals(1.1, ConsumptionPreferences(app).correctionFactor, 1e-9)
        assertEquals(0.0, PersistentFuelTotalizer(app).totalLiters.value, 0.0)
        assertEquals(0.0, viewModel.estimatedDistanceKm.value, 0.0)
        assertEquals("", viewModel.actualLitersText)

        // Resetting the totalizer alone keeps the saved factor.
        drive()
        viewModel.resetTotalizerOnly()
        assertEquals(0.0, PersistentFuelTotalizer(app).totalDistanceKm.value, 0.0)
        assertEquals(1.1, ConsumptionPreferences(app).correctionFactor, 1e-9)
    }
}
