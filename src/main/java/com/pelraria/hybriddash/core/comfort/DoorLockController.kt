/*
 * Locks and unlocks the doors automatically from a stream of vehicle snapshots, and also carries
 * out manual lock and unlock requests. Every entry point runs under one mutex, so the shift
 * history, the pending-unlock flag and the command timestamp are touched by one caller at a time.
 * Commands go through the attached DoorLockExecutor. With none attached, snapshots are ignored and
 * manual calls return false. The locked state changes only after the executor reports success, and
 * automatic locks are announced through both a listener and a shared flow.
 */
package com.pelraria.hybriddash.core.comfort

import com.pelraria.hybriddash.core.ShiftPosition
import com.pelraria.hybriddash.core.VehicleSnapshot
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DoorLockController @Inject constructor(
    private val preferences: DoorLockPreferences,
) {

    private val _doorsLocked = MutableStateFlow(false)
    val doorsLocked: StateFlow<Boolean> = _doorsLocked.asStateFlow()

    /**
     * The one buffer slot lets tryEmit in automaticLock return without suspending while a
     * collector is still busy with an earlier event.
     */
    private val _automaticLockEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val automaticLockEvents: SharedFlow<Unit> = _automaticLockEvents.asSharedFlow()

    private var automaticLockListener: () -> Unit = {}

    private val mutex = Mutex()

    @Volatile
    private var executor: DoorLockExecutor? = null
    private var lastShiftPosition: ShiftPosition? = null
    private var previousShiftPosition: ShiftPosition? = null
    private var previousSpeedKmh: Int? = null
    private var unlockPendingOnPark = false
    private var lastCommandTimestampMillis = 0L

    @Volatile
    private var isAutomationAllowed: () -> Boolean = { true }

    fun setAutomaticLockListener(listener: () -> Unit) {
        automaticLockListener = listener
    }

    fun attachExecutor(exec: DoorLockExecutor) {
        executor = exec
    }

    fun detachExecutor() {
        executor = null
    }

    fun setAutomationAllowedGate(gate: () -> Boolean) {
        isAutomationAllowed = gate
    }

    suspend fun onSnapshot(snapshot: VehicleSnapshot) {
        mutex.withLock {
            val exec = executor ?: return@withLock
            val now = System.currentTimeMillis()
            val speed = snapshot.speedKmh
            val shift = snapshot.shiftPosition
            lastShiftPosition = shift
            // When no shift has been seen yet and the car is standing still, PARK is assumed, so a
            // first DRIVE or first movement counts as leaving PARK.
            if (previousShiftPosition == null && speed != null && speed == 0) {
                previousShiftPosition = ShiftPosition.PARK
            }
            val prevShift = previousShiftPosition

            // Arm the unlock when returning to PARK from any other position (DRIVE or REVERSE).
            if (shift == ShiftPosition.PARK && prevShift != null && prevShift != ShiftPosition.PARK) {
                unlockPendingOnPark = true
            } else if (shift != null && shift != ShiftPosition.PARK) {
                unlockPendingOnPark = false
            }

            // The gate is combined with a cooldown. A command at 10_000 ms blocks automation until
            // 11_200 ms. The pending flag above is still updated while automation is blocked.
            val automationAllowed = isAutomationAllowed() &&
                (now - lastCommandTimestampMillis >= MIN_COMMAND_INTERVAL_MILLIS)

            if (automationAllowed) {
                val shiftLockEvent = prevShift == ShiftPosition.PARK && shift == ShiftPosition.DRIVE
                // This covers snapshots without a shift position. Leaving PARK is inferred when
                // the previous speed was 0 and the current speed is above 0.
                val speedLockEvent = prevShift == ShiftPosition.PARK && shift == null &&
                    previousSpeedKmh == 0 && speed != null && speed > 0

                if (!_doorsLocked.value && preferences.lockOnShiftFromParkEnabled && (shiftLockEvent || speedLockEvent)) {
                    automaticLock(exec, now)
                } else if (preferences.lockBySpeedEnabled && speed != null && speed >= preferences.lockSpeedThresholdKmh && !_doorsLocked.value) {
                    automaticLock(exec, now)
                } else if (_doorsLocked.value && preferences.unlockOnShiftToParkEnabled && unlockPendingOnPark && shift == ShiftPosition.PARK) {
                    // The timestamp is set before the attempt, so a failed unlock also starts the
                    // cooldown. On failure the pending flag stays set, and the next allowed
                    // snapshot in PARK retries.
                    lastCommandTimestampMillis = now
                    if (exec.executeUnlock()) {
                        _doorsLocked.value = false
                        unlockPendingOnPark = false
                    }
                }
            }

            // Null readings leave the history untouched, so the last known speed and shift carry
            // across gaps in the data.
            if (speed != null) previousSpeedKmh = speed
            if (shift != null) previousShiftPosition = shift
        }
    }

    private suspend fun automaticLock(exec: DoorLockExecutor, now: Long) {
        // As with unlock, a failed lock still starts the cooldown, and the locked state stays
        // false.
        lastCommandTimestampMillis = now
        val success = exec.executeLock()
        if (success) {
            _doorsLocked.value = true
            automaticLockListener()
            _automaticLockEvents.tryEmit(Unit)
        }
    }

    suspend fun lockNow(): Boolean = mutex.withLock {
        val exec = executor ?: return@withLock false
        val success = exec.executeLock()
        if (success) {
            _doorsLocked.value = true
            // Clearing the flag means a return to PARK that happened before this manual lock does
            // not unlock the doors. Only a later shift away from PARK and back re-arms it.
            unlockPendingOnPark = false
            lastCommandTimestampMillis = System.currentTimeMillis()
        }
        success
    }

    suspend fun unlockNow(): Boolean = mutex.withLock {
        val exec = executor ?: return@withLock false
        val success = exec.executeUnlock()
        if (success) {
            _doorsLocked.value = false
            unlockPendingOnPark = false
            lastCommandTimestampMillis = System.currentTimeMillis()
        }
        success
    }

    suspend fun onSessionEnd() {
        mutex.withLock {
            val exec = executor ?: return@withLock
            // The doors are unlocked only when the last seen shift was PARK. An exception from the
            // executor is treated the same as a failed unlock.
            if (_doorsLocked.value && lastShiftPosition == ShiftPosition.PARK) {
                lastCommandTimestampMillis = System.currentTimeMillis()
                val success = runCatching { exec.executeUnlock() }.getOrDefault(false)
                if (success) {
                    _doorsLocked.value = false
                    unlockPendingOnPark = false
                }
            }
        }
    }
    companion object {
        private const val MIN_COMMAND_INTERVAL_MILLIS = 1_200L
    }
}
