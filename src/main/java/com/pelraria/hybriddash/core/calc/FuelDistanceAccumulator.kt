/*
 * Integrates speed and fuel flow over time with the trapezoidal rule to total trip distance and
 * litres used. Their ratio is the average km/L. Samples are expected in timestamp order, and reset
 * begins a new trip.
 */
package com.pelraria.hybriddash.core.calc

class FuelDistanceAccumulator {
    var totalDistanceKm: Double = 0.0
        private set
    var totalLiters: Double = 0.0
        private set
    private var lastTimestampMillis: Long? = null
    private var lastSpeedKmh: Double = 0.0
    private var lastLitersPerHour: Double = 0.0

    fun addSample(timestampMillis: Long, speedKmh: Double, litersPerHour: Double) {
        val lastTimestamp = lastTimestampMillis
        if (lastTimestamp != null) {
            val elapsedHours = (timestampMillis - lastTimestamp) / MILLIS_PER_HOUR
            if (elapsedHours > 0.0) {
                // For example, 40 and then 60 km/h over 36 s (0.01 h) add 0.5 km. Fuel flow is
                // averaged over the interval the same way.
                val speedAverage = (lastSpeedKmh + speedKmh) / 2.0
                val litersPerHourAverage = (lastLitersPerHour + litersPerHour) / 2.0
                totalDistanceKm += speedAverage * elapsedHours
                totalLiters += litersPerHourAverage * elapsedHours
            }
        }
        // These update even when the gap is zero or negative, so the next interval always starts
        // from this sample.
        lastTimestampMillis = timestampMillis
        lastSpeedKmh = speedKmh
        lastLitersPerHour = litersPerHour
    }

    fun averageKmPerLiter(): Double? {
        // Returns null until more than a trace of fuel is counted, which avoids dividing by zero
        // or by a tiny total.
        if (totalLiters <= EPSILON_LITERS) return null
        return totalDistanceKm / totalLiters
    }

    fun reset() {
        totalDistanceKm = 0.0
        totalLiters = 0.0
        lastTimestampMillis = null
        lastSpeedKmh = 0.0
        lastLitersPerHour = 0.0
    }

    private companion object {
        const val MILLIS_PER_HOUR = 3_600_000.0
        const val EPSILON_LITERS = 1e-6
    }
}
