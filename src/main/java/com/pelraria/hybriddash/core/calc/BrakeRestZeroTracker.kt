package com.pelraria.hybriddash.core.calc

import kotlin.math.roundToInt

/**
 * Stima lo zero della pressione freno "a pedale rilasciato" come **moda** delle letture a pedale
 * rilasciato, raccolte in bucket da 0,1 bar.
 *
 * Se accanto alla moda, sopra di essa ed entro ≈1.2 bar, c'è un bucket con almeno il 5% dei
 * campioni, si prende il più alto di questi come rest; altrimenti vale la moda stessa.
 *
 * Il rest viene proposto solo se cade nell'intervallo plausibile [PLAUSIBLE_REST_BAR].
 */
class BrakeRestZeroTracker {

    private val counts = HashMap<Int, Int>()
    private var total = 0

    fun reset() {
        counts.clear()
        total = 0
    }

    /**
     * Conta una lettura se [pedalReleased] è true e restituisce il rest attuale, o null se non c'è
     * ancora una stima valida.
     */
    fun onSample(pressureBar: Double, pedalReleased: Boolean): Double? {
        if (pedalReleased) {
            // Rounding to the nearest 0.1 bar bucket: 0.34 bar becomes key 3 and -0.06 bar becomes
            // key -1.
            val key = (pressureBar * BUCKETS_PER_BAR).roundToInt()
            counts.merge(key, 1) { a, b -> a + b }
            total++
            if (total >= MAX_SAMPLES) halve()
        }
        return restBar()
    }

    private fun restBar(): Double? {
        if (total < MIN_SAMPLES) return null
        val mode = counts.entries.maxByOrNull { it.value } ?: return null
        // With 100 samples the mode needs at least 60 of them, otherwise there is no stable
        // reading to trust.
        if (mode.value < total * MIN_MODE_SHARE) return null
        // Il vicino più alto sopra la moda, entro ONE_SENSOR_STEP_BUCKETS e con almeno
        // UPPER_NEIGHBOUR_SHARE dei campioni; senza vicino vale la moda.
        val shoulder = counts.entries
            .filter { it.key > mode.key && it.key - mode.key <= ONE_SENSOR_STEP_BUCKETS }
            .filter { it.value >= total * UPPER_NEIGHBOUR_SHARE }
            .maxByOrNull { it.key }
        // Keys are tenths of a bar, so dividing by 10 gives back bar; key 12 means 1.2 bar.
        val rest = (shoulder?.key ?: mode.key) / BUCKETS_PER_BAR
        // A rest outside -3..12 bar is discarded, so the caller gets null rather than an
        // implausible zero.
        return rest.takeIf { it in PLAUSIBLE_REST_BAR }
    }

    /** Tetto alla memoria: dimezza tutte le frequenze, così nel tempo conta più il recente. */
    private fun halve() {
        // Integer halving rounds down, so buckets with a count of 1 reach zero and are removed
        // below.
        counts.replaceAll { _, v -> v / 2 }
        counts.values.removeAll { it == 0 }
        // The total is recomputed from the counts because the rounding loses samples; it may fall
        // below MIN_SAMPLES and produce null for a while.
        total = counts.values.sum()
    }

    companion object {
        private const val BUCKETS_PER_BAR = 10.0
        /** ID dei segnali che riportano la pressione freno. */
        val PRESSURE_SIGNAL_IDS = listOf(
            "brake_master_cylinder_pressure",
            "brake_master_cylinder_pressure_chr",
            "brake_pressure",
        )

        /** Campioni minimi prima di proporre un rest. */
        const val MIN_SAMPLES = 60
        /**
         * Once it reaches 2000 samples, halve() runs and the counts fall back to roughly 1000.
         */
        const val MAX_SAMPLES = 2000
        /** La moda deve pesare almeno il 60% dei campioni, per non prendere un rumore a caso. */
        const val MIN_MODE_SHARE = 0.60
        /** Distanza massima, in bucket da 0,1 bar, di un vicino sopra la moda. */
        private const val ONE_SENSOR_STEP_BUCKETS = 12

        /** Quota minima di campioni perché un vicino sopra la moda conti. */
        const val UPPER_NEIGHBOUR_SHARE = 0.05
        /** Intervallo di rest plausibile, in bar. */
        val PLAUSIBLE_REST_BAR = -3.0..12.0
    }
}
