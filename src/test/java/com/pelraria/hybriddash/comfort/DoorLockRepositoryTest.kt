package com.pelraria.hybriddash.comfort

import android.Manifest
import android.app.Application
import com.pelraria.hybriddash.core.AndroidTripWakeLock
import com.pelraria.hybriddash.core.ConsumptionPreferences
import com.pelraria.hybriddash.core.DefaultVehicleRepository
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.ObdTransportFactory
import com.pelraria.hybriddash.core.PersistentFuelTotalizer
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.ShiftPosition
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences
import com.pelraria.hybriddash.core.di.CoreModule
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.stubs.Elm327StandIn
import java.util.Optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Licence gate and door locks through the repository, wired as the app's modules wire them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DoorLockRepositoryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * This preferences instance is shared by the licence access and the trial manager, so both
     * read the same purchase and disclaimer state.
     */
    private val preferences = DoorLockTrialPreferences(context)
    /**
     * The licence access depends on the trial preferences as well as the licence store, so it
     * reflects trial and purchase state.
     */
    private val access = ProLicenseModule.provideLicense(context, ProLicenseStore(context), preferences)
    private val manager = DoorLockTrialManager(preferences, access)
    private val doorLockPreferences = DoorLockPreferences(context)
    /**
     * The controller gets no executor here; the repository receives it in its constructor, and the
     * automation test attaches its own executor instead.
     */
    private val controller = DoorLockController(doorLockPreferences)
    /**
     * The gate is wrapped in Optional.of, so the repository is always built with a licence gate,
     * as in the app.
     */
    private val repository = DefaultVehicleRepository(
        ObdTransportFactory(context, TransportPreferences(context)), PidDefinitionsHolder(context),
        CoreModule.provideTripLogRepository(context), ConsumptionPreferences(context), PersistentFuelTotalizer(context),
        VehicleBackgroundPreferences(context), controller, DisplayPreferences(context), AndroidTripWakeLock(context),
        Optional.of(ProLicenseModule.provideGate(access)),
    )
    /**
     * Read on every call of the synthetic clock, so assigning it before `start()` decides the
     * simulated speed and shift position.
     */
    private var now = 0L
    private val elm = Elm327StandIn.pairedWith(context, SyntheticTransport(clock = { now }))

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        TransportPreferences(context).bluetoothMacAddress = elm.device.address
        // The coordinator runs on Dispatchers.Default for the whole test and connects the
        // controller, the trial manager and the repository; NoDoorLockPurchases means no purchase
        // ever comes from billing.
        DoorLockAccessCoordinator(controller, manager, repository, NoDoorLockPurchases()).start(CoroutineScope(Dispatchers.Default))
        // With the disclaimer accepted, lifetime access is the only thing left that decides
        // whether automation runs.
        manager.acceptDisclaimer()
    }

    @After
    fun switchOff() = runBlocking {
        repository.stop()
        elm.close()
    }

    @Test
    fun deniedAccessHoldsPollingAndRefusesManualLocks() = runBlocking {
        now = 20_000 // driving at about 27 km/h
        repository.start()
        // The gate reports `licenseRequired` once the adapter is connected, and the timeout keeps
        // a missing snapshot from hanging the test.
        val held = withTimeout(10_000) { repository.snapshot.first { it.licenseRequired } }
        assertEquals(ConnectionState.Connected, held.connectionState)
        // Even though the car is driving, there is no speed because polling is held behind the
        // gate.
        assertNull(held.speedKmh)
        // Both manual commands answer false and the locked state stays false while access is
        // denied.
        assertFalse(controller.lockNow())
        assertFalse(controller.unlockNow())
        assertFalse(controller.doorsLocked.value)
    }

    @Test
    fun oncePurchasedTheRepositoryLocksBySpeed() = runBlocking {
        // The test records the lifetime purchase itself: this build has no billing.
        manager.unlockLifetimeAccess()
        now = 20_000
        repository.start()
        // This waits for the repository to lock the doors by speed, with a 20 s limit because the
        // first readings must arrive first.
        withTimeout(20_000) { controller.doorsLocked.first { it } }
        assertFalse(repository.snapshot.value.licenseRequired)
        // The lock happened because the polled speed reached the lock threshold in the door
        // preferences.
        assertTrue(repository.snapshot.value.speedKmh!! >= doorLockPreferences.lockSpeedThresholdKmh)
    }

    @Test
    fun automationFollowsTheShiftPositionOncePurchased() = runBlocking {
        // The repository is the app's executor; here the commands are answered by the test.
        val commands = mutableListOf<String>()
        controller.attachExecutor(object : DoorLockExecutor {
            override suspend fun executeLock() = commands.add("lock")
            override suspend fun executeUnlock() = commands.add("unlock")
        })
        // Speed locking is turned off, so only changes of shift position can issue commands.
        doorLockPreferences.lockBySpeedEnabled = false
        fun snapshot(speedKmh: Int, shift: ShiftPosition) = VehicleSnapshot.EMPTY.copy(speedKmh = speedKmh, shiftPosition = shift)
        // Before the purchase, going from PARK to DRIVE issues no command at all.
        controller.onSnapshot(snapshot(0, ShiftPosition.PARK))
        controller.onSnapshot(snapshot(5, ShiftPosition.DRIVE))
        assertTrue(commands.isEmpty())

        manager.unlockLifetimeAccess()
        // After the purchase, the same PARK-to-DRIVE sequence produces exactly one lock.
        controller.onSnapshot(snapshot(0, ShiftPosition.PARK))
        controller.onSnapshot(snapshot(5, ShiftPosition.DRIVE))
        assertEquals(listOf("lock"), commands)
        // Back in PARK: unlocked once 1.2 s have passed since the last command.
        controller.onSnapshot(snapshot(0, ShiftPosition.PARK))
        Thread.sleep(1_200)
        // The unlock is checked only after this second PARK snapshot, which arrives once the 1.2 s
        // gap has passed.
        controller.onSnapshot(snapshot(0, ShiftPosition.PARK))
        assertEquals(listOf("lock", "unlock"), commands)
    }
}
