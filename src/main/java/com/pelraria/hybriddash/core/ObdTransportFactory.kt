/*
 * Builds the OBD transport named by the stored transport preference, falling back to Bluetooth
 * when simulation is not allowed. Each builder checks its preconditions in turn. At the first one
 * that fails it returns an UnavailableTransport carrying a localized explanation instead of
 * throwing. create reads the preferences on every call, so a changed setting applies to the next
 * transport built.
 */
package com.pelraria.hybriddash.core

import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelraria.hybriddash.logging.LogCsvCodec
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.bluetooth.BluetoothTransport
import com.pelraria.hybriddash.obd.bluetooth.BluetoothTransportMessages
import com.pelraria.hybriddash.obd.replay.ReplayEntry
import com.pelraria.hybriddash.obd.replay.ReplayTransport
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.obd.unavailable.UnavailableTransport
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ObdTransportFactory @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferences: TransportPreferences
) {
    val selectedTransportType: TransportType get() = preferences.transportType
    val selectedAdapterAddress: String?
        get() = preferences.bluetoothMacAddress

    fun create(): ObdTransport = when (preferences.transportType) {
        // Synthetic and replay sources are honoured only when isSimulationAllowed is true.
        // Otherwise both fall through to the Bluetooth path.
        TransportType.SYNTHETIC -> if (preferences.isSimulationAllowed) {
            SyntheticTransport()
        } else {
            createBluetoothOrExplain()
        }

        TransportType.BLUETOOTH -> createBluetoothOrExplain()
        TransportType.REPLAY ->
            if (preferences.isSimulationAllowed) createReplayOrExplain() else createBluetoothOrExplain()
    }

    private fun createBluetoothOrExplain(): ObdTransport {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return UnavailableTransport(
            context.getString(R.string.transport_error_no_bluetooth)
        )
        // A failure while reading isEnabled is reported as a missing permission instead of
        // escaping the factory.
        val enabled = runCatching { adapter.isEnabled }.getOrElse {
            return UnavailableTransport(context.getString(R.string.transport_error_permission_missing))
        }
        if (!enabled) {
            return UnavailableTransport(context.getString(R.string.transport_error_bluetooth_off))
        }
        // The checks run in order: adapter present, state readable, adapter enabled, then a saved
        // dongle address. Only when all pass is a BluetoothTransport built with its localized
        // error messages.
        val address = preferences.bluetoothMacAddress ?: return UnavailableTransport(
            context.getString(R.string.transport_error_no_dongle)
        )
        return BluetoothTransport(
            adapter, address, BluetoothTransportMessages(
                connectTimeout = context.getString(R.string.transport_error_timeout),
                permissionMissing = context.getString(R.string.transport_error_bluetooth_permission),
                connectFailed = context.getString(R.string.transport_error_connect_failed),
                connectionLost = context.getString(R.string.transport_error_connection_lost)
            )
        )
    }

    private fun createReplayOrExplain(): ObdTransport {
        val path = preferences.replaySourceFilePath
            ?: return UnavailableTransport(context.getString(R.string.transport_error_no_replay_log))
        val file = File(path)
        if (!file.exists()) {
            return UnavailableTransport(context.getString(R.string.transport_error_replay_missing))
        }
        // A read or parse failure and an empty log both end as an empty list, so both report the
        // same unreadable-log message.
        val entries = runCatching {
            LogCsvCodec.decode(file.readText()).map {
                ReplayEntry(it.timestampMillis, it.command, it.response)
            }
        }.getOrNull().orEmpty()
        if (entries.isEmpty()) {
            return UnavailableTransport(context.getString(R.string.transport_error_replay_unreadable))
        }
        // The speed multiplier and loop flag are taken from the preferences at creation time.
        return ReplayTransport(entries, preferences.replaySpeedMultiplier, preferences.replayLoop)
    }
}
