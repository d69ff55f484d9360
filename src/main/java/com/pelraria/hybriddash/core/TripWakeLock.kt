package com.pelraria.hybriddash.core

/**
 * Holds the device awake for the duration of a trip.
 */
interface TripWakeLock {
    /** Acquires the wake lock. */
    fun hold()

    /** Releases the wake lock. */
    fun release()
}
