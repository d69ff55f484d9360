/*
 * Runs BluetoothTransport, as the app's transport factory builds it, against a paired
 * Elm327StandIn that answers from the synthetic vehicle. The shared clock now drives that vehicle.
 * The tests connect and poll, lose and regain the link, run passive monitoring and check the error
 * for a missing permission. The @After method closes whichever Elm327StandIn the test opened.
 */
package com.pelraria.hybriddash.obd.bluetooth

import android.Manifest
import android.app.Application
import com.pelraria.hybriddash.core.ObdTransportFactory
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.PassiveMonitorCapable
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.obd.scheduler.PollPriority
import com.pelraria.hybriddash.obd.scheduler.PollTarget
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.stubs.Elm327StandIn
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothTransportTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private var now = 0L
    /**
     * The car reads the test's now, so assigning to now moves the simulated drive.
     */
    private val car = SyntheticTransport(clock = { now })
    /**
     * Held so that switchOff can close it after each test.
     */
    private var elm: Elm327StandIn? = null

    @After
    fun switchOff() {
        elm?.close()
    }

    /** Paired adapter, chosen in the settings, transport from the factory as the app takes it. */
    private fun transport(stDescription: String? = null, granted: Boolean = true): BluetoothTransport {
        // Without the grant, the factory still builds the transport, and the error appears only on
        // connect.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val standIn = Elm327StandIn.pairedWith(app, car, stDescription).also { elm = it }
        // The address is stored before create(), which is given the preferences. The cast throws
        // if the factory returns another transport type.
        TransportPreferences(app).bluetoothMacAddress = standIn.device.address
        return ObdTransportFactory(app, TransportPreferences(app)).create() as BluetoothTransport
    }

    @Test
    fun connectsInitialisesAndPollsDecodedPids() = runBlocking {
        // Given a description, the Elm327StandIn answers STDI like an ST device, so stSupported
        // turns true and the description is kept.
        val transport = transport(stDescription = "ST stand-in 1.0")
        transport.connect()
        assertEquals(ConnectionState.Connected, transport.connectionState.value)
        assertEquals(Elm327StandIn.FIRMWARE_BANNER, transport.firmwareVersion.value)
        assertEquals("ST stand-in 1.0", transport.deviceDescription.value)
        assertTrue(transport.stSupported.value)

        now = 180_000 // highway, engine on
        val scheduler = PollingScheduler(
            transport,
            listOf(PollTarget("010D", PollPriority.FAST), PollTarget("010C", PollPriority.FAST)),
        )
        val responses = scheduler.pollCycle().responses
        // The state is read after the poll with now unchanged, so the decoded values must match
        // the car exactly, speed after rounding.
        val state = car.currentSimulatedState()
        assertEquals(state.speedKmh.roundToInt(), StandardPid.decodeSpeedKmh((responses["010D"] as ObdResponse.Ok).raw))
        assertEquals(state.engineRpm, StandardPid.decodeRpm((responses["010C"] as ObdResponse.Ok).raw))
        transport.disconnect()
    }

    @Test
    fun threeTimeoutsDropTheConnectionThenItReconnects() = runBlocking {
        val transport = transport()
        transport.connect()
        assertFalse(transport.stSupported.value) // a plain ELM327 answers "?" to STDI
        // Under Unconfined, the collector runs on whichever thread emits, so it may append while
        // the test reads; hence the thread-safe list. It records each state as it is emitted,
        // including the short-lived error.
        val states = CopyOnWriteArrayList<ConnectionState>()
        val watcher = launch(Dispatchers.Unconfined) { transport.connectionState.collect { states += it } }
        val lost = ConnectionState.Error(app.getString(R.string.transport_error_connection_lost))

        // With the Elm327StandIn silent, the command times out and the transport goes on to drop
        // the connection by itself.
        elm!!.answering = false
        assertEquals(ObdResponse.Timeout, transport.sendCommand("010D"))
        // Waits up to 10 s, checking every 50 ms, for the connection-lost error.
        withTimeout(10_000) { while (lost !in states) delay(50) }
        elm!!.answering = true
        withTimeout(10_000) { transport.connectionState.first { it == ConnectionState.Connected } }
        // One initialisation happens at connect and one at the reconnect.
        assertEquals(2, transport.initializationCount)
        assertTrue(transport.sendCommand("010D") is ObdResponse.Ok)
        watcher.cancel()
        transport.disconnect()
    }

    @Test
    fun missingBluetoothConnectPermissionIsReported() = runBlocking {
        val transport = transport(granted = false)
        // connect reports the permission problem through connectionState rather than by throwing.
        transport.connect()
        assertEquals(
            ConnectionState.Error(app.getString(R.string.transport_error_bluetooth_permission)),
            transport.connectionState.value,
        )
        transport.disconnect()
    }

    @Test
    fun passiveMonitorDeliversFramesThenTheChannelAnswersAgain() = runBlocking {
        val transport = transport()
        transport.connect()
        val monitor: PassiveMonitorCapable = transport
        val filtered = mutableListOf<String>()
        // Filtered on the 1C4 header, only lines with that header are delivered.
        monitor.passiveMonitor(300, "1C4") { _, line -> filtered += line }
        val all = mutableListOf<String>()
        monitor.passiveMonitor(300) { _, line -> all += line }

        // take(3) is each line's header. More than one distinct header shows that the unfiltered
        // run is not limited to one id.
        assertTrue(all.map { it.take(3) }.toSet().size > 1)
        assertTrue(filtered.isNotEmpty() && filtered.all { it.startsWith("1C4") })
        // After monitoring, the adapter answers requests again.
        assertTrue(transport.sendCommand("010C") is ObdResponse.Ok)
        transport.disconnect()
    }
}
