/*
 * Tests DashboardViewModel wired with the same real collaborators the app builds, all on the
 * Robolectric application so that preferences persist across instances. One test reassigns a main
 * slot and a GT3 pill, then reads both back from the view model and from a fresh
 * DisplayPreferences. The other test calls purchase and restore through DoorLockCheckout with
 * NoDoorLockPurchases and checks that the lifetime unlock stays off.
 */
package com.pelraria.hybriddash.ui.dashboard

import android.app.Activity
import android.app.Application
import com.pelraria.hybriddash.comfort.DoorLockCheckout
import com.pelraria.hybriddash.comfort.DoorLockTrialManager
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.comfort.NoDoorLockPurchases
import com.pelraria.hybriddash.core.AndroidTripWakeLock
import com.pelraria.hybriddash.core.ConsumptionPreferences
import com.pelraria.hybriddash.core.DefaultVehicleRepository
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.Gt3SlotPosition
import com.pelraria.hybriddash.core.ObdTransportFactory
import com.pelraria.hybriddash.core.PersistentFuelTotalizer
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.SlotPosizione
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import com.pelraria.hybriddash.logging.TripLogRepository
import java.util.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DashboardViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The view model with the collaborators the app's graph gives it. */
    private fun viewModel(): DashboardViewModel {
        // Each call builds a new graph. The same TransportPreferences, DisplayPreferences and
        // VehicleBackgroundPreferences instances go to both the repository and the view model. One
        // license from ProLicenseModule is the repository's Optional and also feeds the trial
        // manager, which shares trialPreferences with it.
        val transport = TransportPreferences(app)
        val display = DisplayPreferences(app)
        val background = VehicleBackgroundPreferences(app)
        val trialPreferences = DoorLockTrialPreferences(app)
        val access = ProLicenseModule.provideLicense(app, ProLicenseStore(app), trialPreferences)
        val repository = DefaultVehicleRepository(
            ObdTransportFactory(app, transport), PidDefinitionsHolder(app), TripLogRepository(app),
            ConsumptionPreferences(app), PersistentFuelTotalizer(app), background,
            DoorLockController(DoorLockPreferences(app)), display, AndroidTripWakeLock(app), Optional.of(access),
        )
        return DashboardViewModel(
            repository, transport, display, background,
            DoorLockTrialManager(trialPreferences, access), DoorLockCheckout(NoDoorLockPurchases()),
        )
    }

    @Test
    fun reassignedSlotsArePersistedAndOnlyThatCellChanges() {
        val viewModel = viewModel()
        // Captured before any change, so the copy compared below proves that only the terzo cell
        // differs.
        val before = viewModel.slots.value
        viewModel.selectSlot(SlotPosizione.TERZO, SceneValue.GIRI)
        // Assigning a GT3 pill leaves the main slots untouched, which the equality on slots.value
        // below also checks.
        viewModel.selectGt3Slot(Gt3SlotPosition.PILL_3, SceneValue.CARICA)

        assertEquals(before.copy(terzo = SceneValue.GIRI), viewModel.slots.value)
        // A fresh DisplayPreferences, as after a restart, reads the new cells back.
        val reread = DisplayPreferences(app)
        assertEquals(before.copy(terzo = SceneValue.GIRI), reread.slotsFlow.value)
        assertEquals(SceneValue.CARICA, reread.gt3SlotsFlow.value.pill3)
        assertEquals(SceneValue.CARICA, viewModel.gt3Slots.value.pill3)
    }

    @Test
    fun thisBuildAnswersThePurchaseUnpaid() {
        val viewModel = viewModel()
        // A real, set up Activity, so purchase is tried with a live activity here and with null
        // below, and both calls return false.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // false: the trial-expired screen then shows that billing is unavailable.
        assertFalse(viewModel.purchase(activity))
        assertFalse(viewModel.purchase(null))
        // Restore finds nothing either: neither the view model's trial state nor freshly read
        // trial preferences report a lifetime purchase.
        viewModel.restore()
        assertFalse(viewModel.trialState.value.isLifetimeUnlocked)
        assertFalse(DoorLockTrialPreferences(app).isLifetimePurchased)
    }
}
