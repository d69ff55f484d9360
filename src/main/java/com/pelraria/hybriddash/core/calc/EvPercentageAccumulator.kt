/*
 * Accumulates time spent moving and the part of it with the combustion engine off, giving an EV
 * share for the trip. Samples are expected in timestamp order, and reset starts a new trip.
 */
package com.pelraria.hybriddash.core.calc

class EvPercentageAccumulator {
    private var movingMillis = 0L
    private var electricMovingMillis = 0L
    private var lastTimestampMillis: Long? = null

    fun addSample(timestampMillis: Long, speedKmh: Double, iceOn: Boolean) {
        val lastTimestamp = lastTimestampMillis
        if (lastTimestamp != null) {
            val deltaMillis = timestampMillis - lastTimestamp
            // Each interval is credited using the newer sample's speed and engine state.
            // Non-positive gaps and speeds under 1 km/h add nothing, but the timestamp still
            // advances.
            if (deltaMillis > 0 && speedKmh >= MOVING_THRESHOLD_KMH) {
                movingMillis += deltaMillis
                if (!iceOn) electricMovingMillis += deltaMillis
            }
        }
        lastTimestampMillis = timestampMillis
    }

    /**
     * Null until there has been at least one moving interval; 0..100 otherwise.
     */
    fun evPercentage(): Double? {
        if (movingMillis <= 0L) return null
        return electricMovingMillis.toDouble() / movingMillis * 100.0
    }

    fun reset() {
        movingMillis = 0L
        electricMovingMillis = 0L
        lastTimestampMillis = null
    }

    private companion object {
        const val MOVING_THRESHOLD_KMH = 1.0
    }
}
