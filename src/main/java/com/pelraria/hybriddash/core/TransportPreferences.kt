package com.pelraria.hybriddash.core

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the user's transport choice plus associated settings.
 *
 * Shared preferences structure:
 * - `transport_type`: enum string (SYNTHETIC, BLUETOOTH, REPLAY). Defaults to BLUETOOTH in real builds.
 * - `bluetooth_mac_address`: optional paired MAC for Bluetooth transport.
 * - `replay_source_path`: path for the recorded trip file.
 * - `replay_speed_multiplier`: playback speed for replay (default 1.0).
 * - `replay_loop`: whether replay loops indefinitely (default true).
 *
 * Real builds (config_allow_simulation = false) always pin the transport to BLUETOOTH.
 */
@Singleton
class TransportPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Whether dev/simulation tools are allowed (per flavor config resource).
     * In real builds this is false and we force BLUETOOTH transport.
     */
    val isSimulationAllowed: Boolean =
        context.resources.getBoolean(R.bool.config_allow_simulation)

    /**
     * Declared before the init block on purpose, because Kotlin runs initializers in source order
     * and the init block reads prefs.
     */
    private val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must run before _transportTypeFlow is created, so stored data is already BLUETOOTH when the
     * flow takes its first value.
     */
    init {
        // In real builds, overwrite any stale non-Bluetooth value left in storage.
        if (!isSimulationAllowed && prefs.getString(KEY_TRANSPORT_TYPE, null) != "BLUETOOTH") {
            prefs.edit { putString(KEY_TRANSPORT_TYPE, "BLUETOOTH") }
        }
    }

    private val _transportTypeFlow =
        MutableStateFlow(readTransportType())
    val transportTypeFlow: StateFlow<TransportType> = _transportTypeFlow.asStateFlow()

    var transportType: TransportType
        get() = readTransportType()
        set(value) {
            // In real builds, pin to BLUETOOTH regardless of what was requested.
            val effective = if (isSimulationAllowed) value else TransportType.BLUETOOTH
            // Storage is written before the flow is updated, so a collector that reacts by reading
            // transportType sees the new value.
            prefs.edit { putString(KEY_TRANSPORT_TYPE, effective.name) }
            _transportTypeFlow.value = effective
        }

    /**
     * Reads storage on every call rather than the flow. In simulation builds, a missing or
     * unrecognized stored name falls back to SYNTHETIC, not BLUETOOTH.
     */
    private fun readTransportType(): TransportType {
        // In real builds, always BLUETOOTH — prevents stale SYNTHETIC/REPLAY from a previous session.
        if (!isSimulationAllowed) return TransportType.BLUETOOTH
        return TransportType.entries
            .firstOrNull { it.name == prefs.getString(KEY_TRANSPORT_TYPE, null) }
            ?: TransportType.SYNTHETIC
    }

    var bluetoothMacAddress: String?
        get() = prefs.getString(KEY_MAC_ADDRESS, null)
        set(value) {
            // Passing null to putString removes the key, so a null setter clears the saved
            // address.
            prefs.edit { putString(KEY_MAC_ADDRESS, value) }
        }

    var replaySourceFilePath: String?
        get() = prefs.getString(KEY_REPLAY_SOURCE_PATH, null)
        set(value) {
            prefs.edit { putString(KEY_REPLAY_SOURCE_PATH, value) }
        }

    /**
     * SharedPreferences has no double type, so the raw IEEE 754 bits go into a Long. This keeps
     * the value exact, for example 1.5 round-trips with no loss.
     */
    var replaySpeedMultiplier: Double
        get() = Double.fromBits(
            prefs.getLong(KEY_REPLAY_SPEED, 1.0.toRawBits())
        )
        set(value) {
            prefs.edit { putLong(KEY_REPLAY_SPEED, value.toRawBits()) }
        }

    var replayLoop: Boolean
        get() = prefs.getBoolean(KEY_REPLAY_LOOP, true)
        set(value) {
            prefs.edit { putBoolean(KEY_REPLAY_LOOP, value) }
        }

    /**
     * Changing these strings orphans values already on disk, and the getters then return their
     * defaults.
     */
    private companion object {
        const val PREFS_NAME = "transport_preferences"
        const val KEY_TRANSPORT_TYPE = "transport_type"
        const val KEY_MAC_ADDRESS = "bluetooth_mac_address"
        const val KEY_REPLAY_SOURCE_PATH = "replay_source_path"
        const val KEY_REPLAY_SPEED = "replay_speed_multiplier"
        const val KEY_REPLAY_LOOP = "replay_loop"
    }
}
