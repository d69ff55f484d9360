/*
 * Checks that ObdTransportFactory always uses Bluetooth, even when an older stored value says
 * SYNTHETIC, and that a failed connection gives a readable error: Bluetooth switched off, or no
 * dongle once it is on.
 */
package com.pelraria.hybriddash.core

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelraria.hybriddash.obd.ConnectionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ObdTransportFactoryTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh transport for each call, runs `connect()` and returns the state it settled
     * in, so each call shows the reason for the current adapter state.
     */
    private fun reasonOfConnect(factory: ObdTransportFactory) = runBlocking {
        factory.create().run { connect(); connectionState.value }
    }

    @Test
    fun realBuildPinsBluetoothAndExplainsWhatIsMissing() {
        // A simulated source left stored by an earlier build.
        app.getSharedPreferences("transport_preferences", Context.MODE_PRIVATE).edit()
            .putString("transport_type", "SYNTHETIC").commit()
        val preferences = TransportPreferences(app)
        val factory = ObdTransportFactory(app, preferences)
        // The stored SYNTHETIC value is ignored and the selection is BLUETOOTH.
        assertEquals(TransportType.BLUETOOTH, factory.selectedTransportType)

        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // With the adapter off, connect reports the Bluetooth-off message before anything else is
        // checked.
        shadowOf(adapter).setEnabled(false)
        assertEquals(ConnectionState.Error(app.getString(R.string.transport_error_bluetooth_off)), reasonOfConnect(factory))
        shadowOf(adapter).setEnabled(true)
        // With Bluetooth on but no device address stored in the preferences, the error becomes the
        // missing-dongle message.
        assertEquals(ConnectionState.Error(app.getString(R.string.transport_error_no_dongle)), reasonOfConnect(factory))
    }
}
