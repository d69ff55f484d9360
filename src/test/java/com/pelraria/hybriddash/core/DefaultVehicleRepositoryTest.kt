package com.pelraria.hybriddash.core

import android.Manifest
import android.app.Application
import com.pelraria.hybriddash.comfort.DoorLockTrialManager
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.core.calc.InstantConsumption
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.stubs.Elm327StandIn
import java.util.Optional
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultVehicleRepositoryTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private var now = 0L
    /**
     * Created once per test and shared by the adapter and the assertions, so the expected values
     * come from `currentSimulatedState()` at the same `now` the repository polls.
     */
    private val car = SyntheticTransport(clock = { now })
    private val tripLog = TripLogRepository(app)
    /**
     * The test keeps this controller so it can drive and inspect the door state directly.
     */
    private val doors = DoorLockController(DoorLockPreferences(app))
    private val trialPreferences = DoorLockTrialPreferences(app)
    private val license = ProLicenseModule.provideLicense(app, ProLicenseStore(app), trialPreferences)
    /**
     * Nullable because only `repository()` creates it; a test that never builds the repository has
     * nothing to close.
     */
    private var elm: Elm327StandIn? = null

    @After
    fun switchOff() {
        elm?.close()
    }

    /** The repository as the app builds it, with the app's licence gate, on a paired adapter chosen in the settings. */
    private fun repository(): DefaultVehicleRepository {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        elm = Elm327StandIn.pairedWith(app, car)
        now = 180_000 // highway, engine on: the simulated car holds this moment
        val transportPreferences = TransportPreferences(app)
        transportPreferences.bluetoothMacAddress = elm!!.device.address
        // The correction factor of 1.1 set here is the one the consumption check below multiplies
        // by.
        return DefaultVehicleRepository(
            ObdTransportFactory(app, transportPreferences),
            PidDefinitionsHolder(app),
            tripLog,
            ConsumptionPreferences(app).apply { correctionFactor = 1.1 },
            PersistentFuelTotalizer(app),
            VehicleBackgroundPreferences(app),
            doors,
            DisplayPreferences(app),
            AndroidTripWakeLock(app),
            Optional.of(ProLicenseModule.provideGate(license)),
        )
    }

    /** The lifetime purchase, recorded by the test itself: this build's billing answers unpaid. */
    private fun buyLifetimeAccess() = DoorLockTrialManager(trialPreferences, license).unlockLifetimeAccess()

    /**
     * Waits for the first snapshot that matches, current or future, with a 30 s limit so a loop
     * that never delivers one fails the test.
     */
    private suspend fun DefaultVehicleRepository.awaitSnapshot(ready: (VehicleSnapshot) -> Boolean) =
        withTimeout(30_000) { snapshot.first(ready) }

    @Test
    fun startConnectsAndHoldsPollingBehindTheLicenceGateWhileDiscoveryUsesTheBus() = runBlocking {
        val repository = repository()
        // There is no discovery session before `start()`, because there is no connection yet.
        assertNull(repository.beginDiscoverySession())
        repository.start()
        // No licence, no trial token: access is denied, the adapter stays connected and nothing is read or logged.
        repository.awaitSnapshot { it.licenseRequired }
        // A pause of 1.5 s shows that the held state persists instead of being a brief step before
        // polling.
        delay(1_500)
        val held = repository.snapshot.value
        assertTrue(held.licenseRequired)
        assertEquals(ConnectionState.Connected, held.connectionState)
        assertNull(held.speedKmh)
        assertTrue(tripLog.listSessions().isEmpty())
        // Discovery sends raw requests on the live bus, setting it up itself.
        val discovery = repository.beginDiscoverySession()!!
        // Adaptive timing first, then the broadcast header 7DF, so the 010D request goes to all
        // ECUs.
        discovery.sendRaw("ATAR")
        discovery.sendRaw("ATSH 7DF")
        val raw = discovery.sendRaw("010D") as ObdResponse.Ok
        // The decoded raw reply matches the simulated speed, rounded the way the snapshot rounds
        // it.
        assertEquals(car.currentSimulatedState().speedKmh.roundToInt(), StandardPid.decodeSpeedKmh(raw.raw))
        repository.endDiscoverySession()
        repository.stop()
        // Stopping resets the snapshot all the way to EMPTY, not only the connection state.
        assertEquals(VehicleSnapshot.EMPTY, repository.snapshot.value)
    }

    @Test
    fun oncePurchasedStartPollsTheAdapterLogsTheTripAndStopEndsIt() = runBlocking {
        val repository = repository()
        repository.start()
        repository.awaitSnapshot { it.licenseRequired }
        // The purchase happens while the gate is holding polling; the wait below shows polling
        // starts without a new `start()`.
        buyLifetimeAccess()
        val s = repository.awaitSnapshot {
            it.socPercent != null && it.mafGramsPerSec != null && it.instantConsumption is InstantConsumption.Value
        }
        assertFalse(s.licenseRequired)
        val state = car.currentSimulatedState()
        assertEquals(state.speedKmh.roundToInt(), s.speedKmh)
        assertEquals(state.engineRpm, s.engineRpm)
        assertEquals(state.socPercent, s.socPercent!!, 0.5)
        // l/100 km from the MAF (AFR 14.1, 745 g/l) with the calibration factor.
        val litersPerHour = s.mafGramsPerSec!! / 14.1 * 3600.0 / 745.0 * 1.1
        val consumption = s.instantConsumption as InstantConsumption.Value
        // For example, a MAF of 10 g/s gives 10 / 14.1 * 3600 / 745 * 1.1 ≈ 3.77 l/h, which at 100
        // km/h is about 3.77 l/100 km.
        assertEquals(litersPerHour / s.speedKmh!! * 100.0, consumption.litersPer100Km, 0.01)
        // The trip wake lock is held while polling runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        val session = tripLog.listSessions().single()
        assertTrue(tripLog.loadSessionEntries(session.id).any { it.command == "010D" })
        // Android Auto leaving while the car moves keeps the trip going.
        repository.onCarDisconnected()
        // The session is still open after the car disconnects, because the trip goes on.
        assertNull(tripLog.listSessions().single().endedAtMillis)
        // The collector starts before `stop()`, so it cannot miss the trip-ended event.
        val ended = async { repository.tripEnded.first() }
        repository.stop()
        // `tripEnded` sends the id of the session that was logged.
        assertEquals(session.id, withTimeout(5_000) { ended.await() })
        assertNotNull(tripLog.listSessions().single().endedAtMillis)
        // Ending the trip also releases the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun theWatchdogRestartsAStalledLoop() = runBlocking {
        val repository = repository()
        buyLifetimeAccess()
        repository.start()
        repository.awaitSnapshot { it.speedKmh != null }
        val first = tripLog.listSessions().single().id
        val ended = async { repository.tripEnded.first() }
        // An exchange that never ends holds the bus: the loop stalls until the watchdog restarts.
        repository.busMutex.lock()
        val stalledAt = System.currentTimeMillis()
        // The watchdog ends the first trip within 20 s, even though the mutex is still held.
        assertEquals(first, withTimeout(20_000) { ended.await() })
        // The mutex is released so the restarted loop can use the bus again.
        repository.busMutex.unlock()
        // Polling resumes on a new connection, in a new session.
        repository.awaitSnapshot { it.timestampMillis > stalledAt && it.speedKmh != null }
        // The restart opens a second session instead of reusing the first one.
        assertEquals(2, tripLog.listSessions().size)
        repository.stop()
    }

    @Test
    fun doorsLockedInParkAreUnlockedWhenStopEndsTheTrip() = runBlocking {
        val repository = repository()
        buyLifetimeAccess()
        // At moment 0 the simulated car is parked, which allows a manual lock.
        now = 0 // parked
        repository.start()
        val parked = repository.awaitSnapshot { it.shiftPosition == ShiftPosition.PARK }
        // The next snapshot comes once the door controller has seen this one.
        repository.awaitSnapshot { it.timestampMillis > parked.timestampMillis }
        assertTrue(doors.lockNow())
        assertTrue(doors.doorsLocked.value)
        repository.stop()
        // `stop()` ends the trip and unlocks the doors that were locked in park.
        assertFalse(doors.doorsLocked.value)
    }
}
