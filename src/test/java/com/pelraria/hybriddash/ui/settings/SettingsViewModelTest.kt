package com.pelraria.hybriddash.ui.settings

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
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
import com.pelraria.hybriddash.logging.TripLogRepository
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
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val graph = SettingsTestGraph(context)
    private val vm = graph.viewModel()

    /** Runs the main looper until [done] holds (Room answers on its own threads), at most 5 s. */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun unitsAndStyleAreSavedAndReadBack() {
        vm.selectPowerUnit(PowerUnit.HORSEPOWER)
        vm.selectConsumptionUnit(ConsumptionUnit.MPG_UK)
        vm.selectDistanceUnit(DistanceUnit.MILES)
        vm.selectPhoneStyle(PhoneStyle.MODERN)
        val again = graph.viewModel()
        assertEquals(PowerUnit.HORSEPOWER, again.units.powerUnit)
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
        vm.resetGt3SlotsToDefault()
        assertEquals(Gt3Slots.DEFAULT, DisplayPreferences(context).gt3Slots)
    }

    @Test
    fun trendFrictionBrakeAndBrakeZeroOptions() {
        vm.selectConsumptionTrend(!vm.showConsumptionTrend)
        vm.selectHighlightFrictionBrakeBar(!vm.highlightFrictionBrakeBar)
        vm.selectShowFrictionBrakeIcon(!vm.showFrictionBrakeIcon)
        vm.selectFrictionBrakePressureThresholdBar(15f)
        val again = graph.viewModel()
        assertEquals(vm.showConsumptionTrend, again.showConsumptionTrend)
        assertEquals(vm.highlightFrictionBrakeBar, again.highlightFrictionBrakeBar)
        assertEquals(vm.showFrictionBrakeIcon, again.showFrictionBrakeIcon)
        assertEquals(15f, again.frictionBrakePressureThresholdBar)
        // No pressure read from the car yet: nothing to take as zero.
        assertFalse(vm.zeroBrakePressureNow())
        graph.displayPreferences.brakeRestZero = BrakeRestZero(3f, true)
        vm.resetBrakeRestZeroToAutomatic()
        assertEquals(false, vm.brakeRestZero.value.manual)
    }

    @Test
    fun transportStaysBluetoothAndPairedDeviceIsStored() {
        val before = vm.transportType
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
        assertEquals(graph.repository.diagnostics.value, vm.diagnostics.value)
        assertEquals(graph.repository.snapshot.value, vm.vehicleSnapshot.value)
    }

    @Test
    fun tripSessionsAndReportsAreListedExportedEndedAndDeleted() {
        val log: TripLogRepository = graph.tripLogRepository
        val open = runBlocking { log.startSession(1_000L) }
        val other = runBlocking { log.startSession(2_000L) }
        vm.refreshSessions()
        awaitUntil { vm.sessions.value.size == 2 }
        var csv: String? = null
        vm.exportSessionAsCsv(open) { csv = it }
        awaitUntil { csv != null }
        assertTrue(csv!!.isNotEmpty())
        vm.endSession(open)
        awaitUntil { vm.sessions.value.first { it.id == open }.endedAtMillis != null }
        vm.deleteSession(other)
        awaitUntil { vm.sessions.value.map { it.id } == listOf(open) }

        runBlocking { graph.saveTripReport(open); graph.saveTripReport(other) }
        vm.refreshTripReports()
        awaitUntil { vm.tripReports.value.size == 2 }
        vm.deleteTripReport(vm.tripReports.value.first().id)
        awaitUntil { vm.tripReports.value.size == 1 }
        vm.deleteAllTripReports()
        awaitUntil { vm.tripReports.value.isEmpty() }

        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        vm.testTripReportNotification()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
    }

    @Test
    fun pidDefinitionsEditSaveImportExportAndReset() {
        val shipped = context.assets.open("chr2021.json").bufferedReader().use { it.readText() }
        vm.updatePidEditorText("{ not json")
        assertFalse(vm.savePidDefinitions())
        assertEquals(1, vm.pidEditorErrors.size)
        vm.updatePidEditorText(vm.exportPidDefinitionsText())
        assertTrue(vm.pidEditorErrors.isEmpty())
        assertTrue(vm.savePidDefinitions())
        assertFalse(vm.importPidDefinitions(graph.invalidDefinitions(shipped)))
        assertTrue(vm.pidEditorErrors.isNotEmpty())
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

        assertFalse(vm.doorLockTrialState.value.disclaimerAccepted)
        vm.acceptDoorLockDisclaimer()
        awaitUntil { vm.doorLockTrialState.value.disclaimerAccepted }
        // No store here: the purchase is refused and automation stays off.
        assertFalse(vm.doorLockTrialState.value.isAutomationAllowed)
    }
}
