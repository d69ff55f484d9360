/*
 * Tests SettingsViewModel built from the collaborators as the Hilt modules make them, on the
 * Robolectric application. Each setting is checked by reading it back through a fresh preferences
 * object or a second view model. The fields create one set of collaborators per test instance,
 * with vm made from them. viewModel() builds another view model over the same set to stand in for
 * a restart. Trip sessions and reports go through the Room-backed log, whose answers arrive on
 * other threads, so those checks poll with awaitUntil while idling the main looper.
 */
package com.pelraria.hybriddash.ui.settings

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.pelraria.hybriddash.analytics.TripReport
import com.pelraria.hybriddash.analytics.toEntity
import com.pelraria.hybriddash.comfort.DoorLockCheckout
import com.pelraria.hybriddash.comfort.DoorLockTrialManager
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.comfort.NoDoorLockPurchases
import com.pelraria.hybriddash.core.AndroidTripWakeLock
import com.pelraria.hybriddash.core.CarScreenPreferences
import com.pelraria.hybriddash.core.ConsumptionPreferences
import com.pelraria.hybriddash.core.DefaultVehicleRepository
import com.pelraria.hybriddash.core.ObdTransportFactory
import com.pelraria.hybriddash.core.PersistentFuelTotalizer
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.di.CoreModule
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import java.util.Optional
import com.pelraria.hybriddash.core.BrakeRestZero
import com.pelraria.hybriddash.core.ConsumptionUnit
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.DistanceUnit
import com.pelraria.hybriddash.core.Gt3SlotPosition
import com.pelraria.hybriddash.core.Gt3Slots
import com.pelraria.hybriddash.core.PhoneStyle
import com.pelraria.hybriddash.core.PowerUnit
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.SlotPosizione
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.TransportType
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.VehicleBackgroundSelection
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsViewModelTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // The collaborators as the Hilt modules build them.
    private val trialPreferences = DoorLockTrialPreferences(context)
    /**
     * This single license is shared by the repository, as its Optional, and by the trial manager
     * built below.
     */
    private val license = ProLicenseModule.provideLicense(context, ProLicenseStore(context), trialPreferences)
    private val transport = TransportPreferences(context)
    private val pids = PidDefinitionsHolder(context)
    private val log = CoreModule.provideTripLogRepository(context)
    private val display = DisplayPreferences(context)
    private val background = VehicleBackgroundPreferences(context)
    private val doorPreferences = DoorLockPreferences(context)
    private val doors = DoorLockController(doorPreferences)
    private val repository = DefaultVehicleRepository(
        ObdTransportFactory(context, transport), pids, log, ConsumptionPreferences(context),
        PersistentFuelTotalizer(context), background, doors, display, AndroidTripWakeLock(context),
        Optional.of(license),
    )
    private val trial = DoorLockTrialManager(trialPreferences, license)

    /**
     * Each call makes a new view model over the same collaborators, so it starts from whatever
     * earlier calls saved.
     */
    private fun viewModel() = SettingsViewModel(
        context, transport, repository, pids, log, display, background, doorPreferences, doors, trial,
        DoorLockCheckout(NoDoorLockPurchases()), CarScreenPreferences(context),
    )

    private val vm = viewModel()

    /** Runs the main looper until [done] holds (Room answers on its own threads), at most 5 s. */
    private fun awaitUntil(done: () -> Boolean) {
        // idle() runs only the tasks already queued on the main looper. The 5 ms sleep gives
        // Room's threads time to post more. After 5 s, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * A fixed report, only saved, listed and deleted below, so none of its values are checked.
     */
    private val sampleReport = TripReport(
        14.7, 1_284L, 41.2, 98, "Extraurbano", 38.5, 22.0, 4_200, 42, 88, 91, 46.0,
        72.0, 68.0, 52.0, -16.0, 19.4, 0.758, 12.6, false,
    )

    @Test
    fun unitsAndStyleAreSavedAndReadBack() {
        vm.selectPowerUnit(PowerUnit.HORSEPOWER)
        vm.selectConsumptionUnit(ConsumptionUnit.MPG_UK)
        vm.selectDistanceUnit(DistanceUnit.MILES)
        vm.selectPhoneStyle(PhoneStyle.MODERN)
        val again = viewModel()
        // again is a second view model, so these values come from storage and not from vm's
        // memory.
        assertEquals(PowerUnit.HORSEPOWER, again.units.power)
        assertEquals(ConsumptionUnit.MPG_UK, again.consumptionUnit)
        assertEquals(DistanceUnit.MILES, again.distanceUnit)
        assertEquals(PhoneStyle.MODERN, again.phoneStyle)
    }

    @Test
    fun slotsGt3SlotsAndCarGridAreSaved() {
        vm.selectSlot(SlotPosizione.FASCIA, SceneValue.GIRI)
        vm.selectGridPage1Slot(4, SceneValue.CARICA)
        vm.selectGridPage2Slot(5, SceneValue.PEDALE)
        vm.selectGt3Slot(Gt3SlotPosition.PILL_7, SceneValue.ARIA)
        val stored = DisplayPreferences(context)
        assertEquals(SceneValue.GIRI, stored.slots.fascia)
        // Page-1 index 4 is the SESTO slot.
        assertEquals(SceneValue.CARICA, stored.slots.sesto)
        assertEquals(SceneValue.PEDALE, stored.gridPage2Slots.slot6)
        assertEquals(SceneValue.ARIA, stored.gt3Slots.pill7)
        // Resetting puts back Gt3Slots.DEFAULT and overwrites the pill7 choice made above.
        vm.resetGt3SlotsToDefault()
        assertEquals(Gt3Slots.DEFAULT, DisplayPreferences(context).gt3Slots)
    }

    @Test
    fun trendFrictionBrakeAndBrakeZeroOptions() {
        // Each toggle flips the current value, so the test holds whatever the defaults are.
        vm.selectConsumptionTrend(!vm.showConsumptionTrend)
        vm.selectHighlightFrictionBrakeBar(!vm.highlightFrictionBrakeBar)
        vm.selectShowFrictionBrakeIcon(!vm.showFrictionBrakeIcon)
        vm.selectFrictionBrakePressureThresholdBar(15f)
        val again = viewModel()
        assertEquals(vm.showConsumptionTrend, again.showConsumptionTrend)
        assertEquals(vm.highlightFrictionBrakeBar, again.highlightFrictionBrakeBar)
        assertEquals(vm.showFrictionBrakeIcon, again.showFrictionBrakeIcon)
        assertEquals(15f, again.frictionBrakePressureThresholdBar)
        // No pressure read from the car yet: nothing to take as zero.
        assertFalse(vm.zeroBrakePressureNow())
        // A manual rest zero written straight to the shared DisplayPreferences; the view model's
        // reset must turn manual back off.
        display.brakeRestZero = BrakeRestZero(3f, true)
        vm.resetBrakeRestZeroToAutomatic()
        assertEquals(false, vm.brakeRestZero.value.manual)
    }

    @Test
    fun transportStaysBluetoothAndPairedDeviceIsStored() {
        val before = vm.transportType
        // REPLAY is refused: the transport stays whatever it was, both in the view model and in
        // storage.
        vm.selectTransport(TransportType.REPLAY)
        assertEquals(before, vm.transportType)
        assertEquals(before, TransportPreferences(context).transportType)
        vm.selectDevice("00:11:22:33:44:55")
        assertEquals("00:11:22:33:44:55", TransportPreferences(context).bluetoothMacAddress)
        vm.selectVehicleBackground(VehicleBackgroundSelection.RAV4)
        assertEquals(VehicleBackgroundSelection.RAV4, VehicleBackgroundPreferences(context).selection)
    }

    @Test
    fun replayLogIsImportedInsideTheReplayFolder() {
        vm.importReplayLog("../escape/trip.csv", "t,speed\n0,10\n")
        val stored = File(TransportPreferences(context).replaySourceFilePath!!)
        assertEquals(File(context.filesDir, "replay/trip.csv"), stored)
        assertEquals("t,speed\n0,10\n", stored.readText())
        assertEquals("trip.csv", vm.replaySourceFileName)
    }

    @Test
    fun diagnosticsComeFromTheRepository() {
        // No repository was started, yet the view model's flows still match the repository's,
        // value for value.
        assertEquals(repository.diagnostics.value, vm.diagnostics.value)
        assertEquals(repository.snapshot.value, vm.vehicleSnapshot.value)
    }

    @Test
    fun tripSessionsAndReportsAreListedExportedEndedAndDeleted() {
        // Two sessions started directly on the log, at 1,000 and 2,000 ms; refreshSessions must
        // then list both of them.
        val open = runBlocking { log.startSession(1_000L) }
        val other = runBlocking { log.startSession(2_000L) }
        vm.refreshSessions()
        awaitUntil { vm.sessions.value.size == 2 }
        var csv: String? = null
        // Export answers through a callback, so the result is awaited by polling until csv is set.
        vm.exportSessionAsCsv(open) { csv = it }
        awaitUntil { csv != null }
        assertTrue(csv!!.isNotEmpty())
        vm.endSession(open)
        // Ending a session sets its endedAtMillis. Deleting the other session then leaves only
        // open in the list.
        awaitUntil { vm.sessions.value.first { it.id == open }.endedAtMillis != null }
        vm.deleteSession(other)
        awaitUntil { vm.sessions.value.map { it.id } == listOf(open) }

        // One report is saved for each session id, so the refreshed list holds two. Deleting one
        // leaves one, and deleting all leaves an empty list.
        runBlocking { listOf(open, other).forEach { log.saveTripReport(sampleReport.toEntity(it, 0L)) } }
        vm.refreshTripReports()
        awaitUntil { vm.tripReports.value.size == 2 }
        vm.deleteTripReport(vm.tripReports.value.first().id)
        awaitUntil { vm.tripReports.value.size == 1 }
        vm.deleteAllTripReports()
        awaitUntil { vm.tripReports.value.isEmpty() }

        // The notification permission is granted first; with it, the test notification is the only
        // one posted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        vm.testTripReportNotification()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
    }

    @Test
    fun pidDefinitionsEditSaveImportExportAndReset() {
        val shipped = context.assets.open("chr2021.json").bufferedReader().use { it.readText() }
        // Invalid JSON: the save is refused and exactly one error is reported.
        vm.updatePidEditorText("{ not json")
        assertFalse(vm.savePidDefinitions())
        assertEquals(1, vm.pidEditorErrors.size)
        // Loading the current export into the editor clears the errors and lets the save succeed.
        vm.updatePidEditorText(vm.exportPidDefinitionsText())
        assertTrue(vm.pidEditorErrors.isEmpty())
        assertTrue(vm.savePidDefinitions())
        // Service 2E is refused on import, and its errors show up in the editor.
        assertFalse(vm.importPidDefinitions(shipped.replaceFirst("\"service\": \"22\"", "\"service\": \"2E\"")))
        assertTrue(vm.pidEditorErrors.isNotEmpty())
        // Reset puts the asset text back into the editor verbatim, with no errors, and that reset
        // state exports and imports again.
        assertTrue(vm.resetPidDefinitionsToDefault())
        assertEquals(shipped, vm.pidEditorText)
        assertTrue(vm.pidEditorErrors.isEmpty())
        assertTrue(vm.importPidDefinitions(vm.exportPidDefinitionsText()))
    }

    @Test
    fun doorLockOptionsAndDisclaimer() {
        vm.selectLockSpeedThresholdKmh(30)
        vm.selectUnlockOnShiftToParkEnabled(!vm.unlockOnShiftToParkEnabled)
        vm.selectLockBySpeedEnabled(true)
        val fromPark = vm.lockOnShiftFromParkEnabled
        // Frozen while lock-by-speed is on.
        vm.selectLockOnShiftFromParkEnabled(!fromPark)
        assertEquals(fromPark, vm.lockOnShiftFromParkEnabled)
        val stored = DoorLockPreferences(context)
        assertEquals(30, stored.lockSpeedThresholdKmh)
        assertTrue(stored.lockBySpeedEnabled)
        assertEquals(vm.unlockOnShiftToParkEnabled, stored.unlockOnShiftToParkEnabled)

        // The disclaimer starts unaccepted. After accepting, the state is polled, since the update
        // may arrive later.
        assertFalse(vm.doorLockTrialState.value.disclaimerAccepted)
        vm.acceptDoorLockDisclaimer()
        awaitUntil { vm.doorLockTrialState.value.disclaimerAccepted }
        // Without a licence, a trial or a purchase, automation stays off.
        assertFalse(vm.doorLockTrialState.value.isAutomationAllowed)
    }
}
