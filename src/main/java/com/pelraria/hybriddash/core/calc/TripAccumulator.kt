package com.pelraria.hybriddash.core.calc

/**
 * Accumula km e litri durante un viaggio.
 * Se arriva un sample con timestamp successivo al precedente di piu' di
 * [tripTimeoutMillis], il viaggio precedente viene considerato finito e
 * ne parte uno nuovo.
 */
class TripAccumulator(
    private val tripTimeoutMillis: Long = DEFAULT_TRIP_TIMEOUT_MILLIS,
) {
    /**
     * Replaced, never reset in place, when a trip ends or times out, so totals restart from zero.
     */
    private var accumulator = FuelDistanceAccumulator()
    private var lastSampleTimestampMillis: Long? = null
    private var startSampleTimestampMillis: Long? = null

    val totalDistanceKm: Double get() = accumulator.totalDistanceKm
    val totalLiters: Double get() = accumulator.totalLiters

    fun averageKmPerLiter(): Double? = accumulator.averageKmPerLiter()

    /**
     * Durata del viaggio corrente in ms (0 se mai partito, altrimenti
     * timestamp ultimo sample - timestamp primo sample).
     */
    val tripDurationMillis: Long
        get() {
            // Zero until the first sample arrives; after endTrip both timestamps are null again.
            val start = startSampleTimestampMillis ?: return 0L
            val last = lastSampleTimestampMillis ?: return 0L
            // Clamped so an out-of-order sample older than the start never yields a negative
            // duration.
            return (last - start).coerceAtLeast(0L)
        }

    /**
     * Aggiunge un sample al viaggio corrente. Se il sample arriva piu' di
     * [tripTimeoutMillis] dopo il precedente, lo stato accumulatore viene
     * azzerato e parte un nuovo viaggio da questo sample.
     */
    fun onSample(timestampMillis: Long, speedKmh: Double, litersPerHour: Double) {
        val last = lastSampleTimestampMillis
        // Gap strictly greater than the timeout: with the 60_000 ms default, a 60_000 ms gap
        // continues the trip and 60_001 ms starts a new one.
        if (last != null && timestampMillis - last > tripTimeoutMillis) {
            accumulator = FuelDistanceAccumulator()
            startSampleTimestampMillis = timestampMillis
        } else if (startSampleTimestampMillis == null) {
            startSampleTimestampMillis = timestampMillis
        }
        // The sample that opens a new trip is still added, so it becomes the first sample of that
        // trip.
        accumulator.addSample(timestampMillis, speedKmh, litersPerHour)
        lastSampleTimestampMillis = timestampMillis
    }

    /**
     * Clears both timestamps so the next sample starts a trip without any timeout check.
     */
    fun endTrip() {
        accumulator = FuelDistanceAccumulator()
        lastSampleTimestampMillis = null
        startSampleTimestampMillis = null
    }

    companion object {
        const val DEFAULT_TRIP_TIMEOUT_MILLIS: Long = 60_000L
    }
}
