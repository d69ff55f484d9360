package com.pelraria.hybriddash.core.discovery

/**
 * Allinea una serie importata alla timeline della scoperta: il lag si ricava
 * correlando la velocità registrata con la velocità importata, poi la serie di
 * riferimento importata viene interpolata all'istante di ogni voce.
 *
 * Restituisce millis della scoperta → valore della serie allineata; null se
 * mancano dati sufficienti o se non si trova un lag.
 */
object ImportedReferenceAligner {

    /** Lag massimo cercato tra le due serie, in secondi. */
    private const val DEFAULT_MAX_LAG_SECONDS = 300.0

    fun align(
        discoveryEntries: List<DiscoveryLogEntry>,
        importedSpeedSeries: List<Pair<Double, Double>>,
        importedReferenceSeries: List<Pair<Double, Double>>,
        maxLagSeconds: Double = DEFAULT_MAX_LAG_SECONDS,
    ): Map<Long, Double>? {
        // Lag correlation needs at least two points on each side. The reference series needs only
        // one point to be interpolated.
        if (discoveryEntries.size < 2 ||
            importedSpeedSeries.size < 2 ||
            importedReferenceSeries.isEmpty()
        ) return null

        val startMillis = discoveryEntries.first().timestampMillis
        // Entries with no speed are dropped from the correlation, but they still get an aligned
        // value in the result below.
        val recordedSpeedSeries = discoveryEntries.mapNotNull { entry ->
            entry.speedKmh?.let { (entry.timestampMillis - startMillis) / 1000.0 to it.toDouble() }
        }
        if (recordedSpeedSeries.size < 2) return null

        val lagSeconds = TimeSeriesAligner.findBestLagSeconds(
            recordedSpeedSeries, importedSpeedSeries, maxLagSeconds = maxLagSeconds,
        ) ?: return null

        // The time base starts at the first entry, while the recorded series may start later if
        // the first entries lack speed. That offset is subtracted so that both series count from
        // their own first speed sample.
        val recordedStartSeconds = recordedSpeedSeries.first().first
        // The reference series is shifted by the start of the speed series, not by its own start,
        // so that both imported series share the time axis the lag was measured on.
        val importedZero = importedSpeedSeries.minOf { it.first }
        val importedReferenceRelative = importedReferenceSeries.map { (timeSeconds, value) ->
            (timeSeconds - importedZero) to value
        }

        // If two entries share the same timestamp, the later one overwrites the earlier in the
        // map.
        return discoveryEntries.associate { entry ->
            val entrySeconds = (entry.timestampMillis - startMillis) / 1000.0
            // For example, an entry at 12 s, a recorded start of 2 s and a lag of 3 s give a
            // reference lookup at 7 s.
            val importedSeconds = entrySeconds - recordedStartSeconds - lagSeconds
            entry.timestampMillis to TimeSeriesAligner.interpolateAt(importedReferenceRelative, importedSeconds)
        }
    }
}
