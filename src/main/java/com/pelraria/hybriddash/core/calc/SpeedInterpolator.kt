/*
 * Linearly blends the previous and current samples for a render time, with the ratio clamped so it
 * never extrapolates past either sample.
 */
package com.pelraria.hybriddash.core.calc

object SpeedInterpolator {
    fun interpolate(
        previousValueKmh: Double,
        previousTimestampMillis: Long,
        currentValueKmh: Double,
        currentTimestampMillis: Long,
        renderTimestampMillis: Long,
    ): Double {
        val elapsed = currentTimestampMillis - previousTimestampMillis
        // Equal or reversed timestamps would divide by zero or flip the ratio.
        if (elapsed <= 0L) return currentValueKmh
        val ratio = (renderTimestampMillis - previousTimestampMillis)
            .toDouble()
            .div(elapsed)
            .coerceIn(0.0, 1.0)
        return previousValueKmh + (currentValueKmh - previousValueKmh) * ratio
    }
}
