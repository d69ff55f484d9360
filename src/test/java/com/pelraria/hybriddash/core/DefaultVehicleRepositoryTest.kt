package com.pelraria.hybriddash.core

import android.Manifest
import android.app.Application
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultVehicleRepositoryTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private var now = 0L
    private val car = SyntheticTransport(clock = { now })
    private val tripLog = TripLogRepository(app)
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
        return DefaultVehicleRepository(
            ObdTransportFactory(app, transportPreferences),
            PidDefinitionsHolder(app),
            tripLog,
            ConsumptionPreferences(app),
            PersistentFuelTotalizer(app),
            VehicleBackgroundPreferences(app),
            DoorLockController(DoorLockPreferences(app)),
            DisplayPreferences(app),
            AndroidTripWakeLock(app),
            Optional.of(ProLicenseModule.provideGate(ProLicenseModule.provideLicense(app, ProLicenseStore(app), DoorLockTrialPreferences(app)))),
        )
    }

    @Test
    fun startConnectsAndHoldsPollingBehindTheLicenceGateWhileDiscoveryUsesTheBus() = runBlocking {
        val repository = repository()
        assertNull(repository.beginDiscoverySession())
        repository.start()
        // No licence, no trial token: access is denied, the adapter stays connected and nothing is read or logged.
        withTimeout(30_000) { repository.snapshot.first { it.licenseRequired } }
        delay(1_500)
        val held = repository.snapshot.value
        assertTrue(held.licenseRequired)
        assertEquals(ConnectionState.Connected, held.connectionState)
        assertNull(held.speedKmh)
        assertTrue(tripLog.listSessions().isEmpty())
        // Discovery sends raw requests on the live bus, setting it up itself.
        val discovery = repository.beginDiscoverySession()!!
        discovery.sendRaw("ATAR")
        discovery.sendRaw("ATSH 7DF")
        val raw = discovery.sendRaw("010D") as ObdResponse.Ok
        assertEquals(car.currentSimulatedState().speedKmh.roundToInt(), StandardPid.decodeSpeedKmh(raw.raw))
        repository.endDiscoverySession()
        repository.stop()
        assertEquals(VehicleSnapshot.EMPTY, repository.snapshot.value)
    }
}
