/*
 * Averages consumption values over a sliding time window (2 s by default) to steady the display.
 * Any result that is not a Value clears the window and is passed through unchanged.
 */
package com.pelraria.hybriddash.core.calc

class InstantConsumptionSmoother(
    private val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
) {
    private val samples = ArrayDeque<Pair<Long, InstantConsumption.Value>>()

    fun add(timestampMillis: Long, sample: InstantConsumption): InstantConsumption {
        if (sample !is InstantConsumption.Value) {
            samples.clear()
            return sample
        }
        samples.addLast(timestampMillis to sample)
        // Samples older than the window, measured from the newest sample, are dropped. The newest
        // always stays, so neither average runs over an empty list.
        while (samples.isNotEmpty() && timestampMillis - samples.first().first > windowMillis) {
            samples.removeFirst()
        }
        val averageKmPerLiter = samples.map { it.second.kmPerLiter }.average()
        val averageLitersPer100Km = samples.map { it.second.litersPer100Km }.average()
        return InstantConsumption.Value(
            kmPerLiter = averageKmPerLiter,
            saturated = sample.saturated,
            litersPer100Km = averageLitersPer100Km,
        )
    }

    private companion object {
        const val DEFAULT_WINDOW_MILLIS = 2_000L
    }
}
