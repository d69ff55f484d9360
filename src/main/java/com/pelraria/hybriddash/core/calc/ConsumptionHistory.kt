package com.pelraria.hybriddash.core.calc

import kotlin.collections.ArrayDeque

/**
 * Storico dei km/L istantanei a bucket di tempo: ogni bucket tiene la media delle letture
 * ricevute; i bucket senza letture restano null.
 */
class ConsumptionHistory(
    private val bucketMillis: Long = DEFAULT_BUCKET_MILLIS,
    private val bucketCount: Int = DEFAULT_BUCKET_COUNT,
) {
    // I bucket chiusi (null = barchetta vuota); la corrente e' implicita nei campi sotto.
    private val completed = ArrayDeque<Double?>()

    private var bucketStartMillis: Long? = null
    private var samples = 0
    private var sum = 0.0

    fun record(timestampMillis: Long, kmPerLiter: Double?) {
        val start = bucketStartMillis
        if (start == null) {
            bucketStartMillis = timestampMillis
        } else {
            val elapsed = timestampMillis - start
            if (elapsed >= bucketMillis) {
                // A bucket with no readings is recorded as null instead of 0, so gaps stay
                // distinguishable from zero consumption.
                push(if (samples > 0) sum / samples else null)
                sum = 0.0
                samples = 0
                // Slot vuoti per il tempo trascorso senza letture: senza questo i bucket
                // residui slitterebbero a sinistra invece di restare sul binario del tempo.
                // Su sosta lunga si tronca a una finestra: tanto e' tutto vuoto.
                val rest = elapsed - bucketMillis
                // With 5 s buckets, a gap of 17 s closes one bucket, leaves rest = 12 s, and adds
                // 2 empty ones.
                val empty = ((rest / bucketMillis).toInt()).coerceAtMost(bucketCount)
                repeat(empty) { push(null) }
                // Il bucket aperto resta allineato al binario del tempo.
                bucketStartMillis = timestampMillis - (rest % bucketMillis)
            }
        }
        // A null reading still advances time but does not affect the average.
        if (kmPerLiter != null) {
            sum += kmPerLiter
            samples += 1
        }
    }

    /**
     * bucketCount voci dei bucket chiusi, piu vecchie prima, con null in testa per quelle mancanti;
     * vuota finche' nessun bucket e' chiuso.
     */
    fun snapshot(): List<Double?> {
        if (completed.isEmpty()) return emptyList()
        // Padding always makes the list exactly bucketCount long, because push keeps completed
        // within bucketCount.
        val padding = List(bucketCount - completed.size) { null }
        return padding + completed
    }

    fun reset() {
        completed.clear()
        bucketStartMillis = null
        samples = 0
        sum = 0.0
    }

    private fun push(value: Double?) {
        completed.addLast(value)
        while (completed.size > bucketCount) completed.removeFirst()
    }

    companion object {
        const val DEFAULT_BUCKET_MILLIS = 5_000L
        const val DEFAULT_BUCKET_COUNT = 36
    }
}
