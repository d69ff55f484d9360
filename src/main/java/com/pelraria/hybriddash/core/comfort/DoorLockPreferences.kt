/*
 * Stores four door-lock settings in private SharedPreferences and mirrors each one into a flow so
 * observers see changes. Every setter writes to the prefs first and then updates its
 * MutableStateFlow, while getters read the prefs directly. The flows start from the values read at
 * construction. The speed threshold is limited to a fixed list on both read and write, falling
 * back to 20 km/h. Lock-on-shift-from-park is reported as off whenever lock-by-speed is on, in
 * both its flow and its getter.
 */
package com.pelraria.hybriddash.core.comfort

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

@Singleton
class DoorLockPreferences(private val prefs: SharedPreferences) {

    /**
     * Hilt uses this constructor, which opens the file named PREFS_NAME in private mode; the
     * primary constructor takes any SharedPreferences.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )

    /**
     * Seeded once at construction, so prefs writes that bypass these setters do not reach the
     * flow.
     */
    private val _lockBySpeedEnabled = MutableStateFlow(readLockBySpeedEnabled())
    val lockBySpeedEnabledFlow: StateFlow<Boolean> = _lockBySpeedEnabled.asStateFlow()

    var lockBySpeedEnabled: Boolean
        get() = readLockBySpeedEnabled()
        set(value) {
            prefs.edit { putBoolean(KEY_LOCK_BY_SPEED_ENABLED, value) }
            _lockBySpeedEnabled.value = value
        }

    private val _lockSpeedThresholdKmh = MutableStateFlow(readLockSpeedThresholdKmh())
    val lockSpeedThresholdKmhFlow: StateFlow<Int> = _lockSpeedThresholdKmh.asStateFlow()

    var lockSpeedThresholdKmh: Int
        get() = readLockSpeedThresholdKmh()
        set(value) {
            // A value outside ALLOWED_SPEED_THRESHOLDS is replaced by the default rather than the
            // nearest allowed one: 22 stores 20.
            val effective = if (value in ALLOWED_SPEED_THRESHOLDS) value else DEFAULT_SPEED_THRESHOLD_KMH
            prefs.edit { putInt(KEY_LOCK_SPEED_THRESHOLD_KMH, effective) }
            _lockSpeedThresholdKmh.value = effective
        }

    // The effective value is off while lockBySpeedEnabled is on; the flow combines
    // both toggles so mutual exclusion is enforced reactively, with no ordering
    // dependency between preference writes.
    private val _lockOnShiftFromParkEnabled = MutableStateFlow(readLockOnShiftFromParkEnabled())
    val lockOnShiftFromParkEnabledFlow: Flow<Boolean> =
        combine(_lockOnShiftFromParkEnabled, _lockBySpeedEnabled) { shiftEnabled, speedEnabled ->
            shiftEnabled && !speedEnabled
        }

    var lockOnShiftFromParkEnabled: Boolean
        get() = readLockOnShiftFromParkEnabled() && !_lockBySpeedEnabled.value
        set(value) {
            // The raw choice is stored even while it is suppressed, so it takes effect again once
            // lock-by-speed is turned off.
            prefs.edit { putBoolean(KEY_LOCK_ON_SHIFT_FROM_PARK_ENABLED, value) }
            _lockOnShiftFromParkEnabled.value = value
        }

    private val _unlockOnShiftToParkEnabled = MutableStateFlow(readUnlockOnShiftToParkEnabled())
    val unlockOnShiftToParkEnabledFlow: Flow<Boolean> = _unlockOnShiftToParkEnabled.asStateFlow()

    var unlockOnShiftToParkEnabled: Boolean
        get() = readUnlockOnShiftToParkEnabled()
        set(value) {
            prefs.edit { putBoolean(KEY_UNLOCK_ON_SHIFT_TO_PARK_ENABLED, value) }
            _unlockOnShiftToParkEnabled.value = value
        }

    /**
     * Lock-by-speed defaults to on, so on a fresh install lock-on-shift-from-park reads as off.
     */
    private fun readLockBySpeedEnabled(): Boolean =
        prefs.getBoolean(KEY_LOCK_BY_SPEED_ENABLED, true)

    private fun readLockSpeedThresholdKmh(): Int {
        val value = prefs.getInt(KEY_LOCK_SPEED_THRESHOLD_KMH, DEFAULT_SPEED_THRESHOLD_KMH)
        return if (value in ALLOWED_SPEED_THRESHOLDS) value else DEFAULT_SPEED_THRESHOLD_KMH
    }

    private fun readLockOnShiftFromParkEnabled(): Boolean =
        prefs.getBoolean(KEY_LOCK_ON_SHIFT_FROM_PARK_ENABLED, true)

    private fun readUnlockOnShiftToParkEnabled(): Boolean =
        prefs.getBoolean(KEY_UNLOCK_ON_SHIFT_TO_PARK_ENABLED, true)

    companion object {
        const val PREFS_NAME = "door_lock_preferences"
        private const val KEY_LOCK_BY_SPEED_ENABLED = "lock_by_speed_enabled"
        private const val KEY_LOCK_SPEED_THRESHOLD_KMH = "lock_speed_threshold_kmh"
        private const val KEY_LOCK_ON_SHIFT_FROM_PARK_ENABLED = "lock_on_shift_from_park_enabled"
        private const val KEY_UNLOCK_ON_SHIFT_TO_PARK_ENABLED = "unlock_on_shift_to_park_enabled"

        const val DEFAULT_SPEED_THRESHOLD_KMH = 20
        // DEFAULT_SPEED_THRESHOLD_KMH is in this list, so the fallback always passes the range
        // check.
        val ALLOWED_SPEED_THRESHOLDS = listOf(10, 15, 20, 25, 30)
    }
}
