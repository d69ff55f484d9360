package com.pelraria.hybriddash.obd.scheduler

/**
 * Regola la frequenza di polling in base alla salute recente del link.
 *
 * Tiene una finestra scorrevole delle ultime chiamate OBD (latenza + flag di timeout) e ogni
 * [recordSample] decide se cambiare regime di campionamento. Funziona su due assi complementari:
 *
 * - asse principale: [currentHz], scorre il ladder [hzSteps] (8 → 6 → 4 → 2 Hz) sotto errori
 *   persistenti e ci torna passo dopo passo quando il link rientra in regola.
 * - asse secondario: [currentMediumStretch], allunga solo l'intervallo della chiave a tier `MEDIUM`,
 *   sempre a Hz costante. Viene usato finché c'è spazio sotto [maxMediumStretch] prima di scendere
 *   sull'asse principale.
 *
 * @param hzSteps ladder di frequenze target, partendo dalla più veloce. Default [DEFAULT_HZ_STEPS].
 * @param maxMediumStretch moltiplicatore massimo applicato all'intervallo del tier `MEDIUM`. Default 4.
 * @param windowMillis finestra scorrevole di osservazione. Default 5 secondi.
 * @param cleanRecoveryMillis durata di osservazione ininterrotta in regola prima di recuperare un passo.
 * @param adjustmentCooldownMillis intervallo minimo tra due aggiustamenti, per non oscillare.
 * @param timeoutRateThreshold frazione massima di timeout tollerata nella finestra (default 10%).
 */
class AdaptivePollRateController(
    private val hzSteps: List<Int> = DEFAULT_HZ_STEPS,
    private val maxMediumStretch: Int = DEFAULT_MAX_MEDIUM_STRETCH,
    private val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
    private val cleanRecoveryMillis: Long = DEFAULT_CLEAN_RECOVERY_MILLIS,
    private val adjustmentCooldownMillis: Long = DEFAULT_ADJUSTMENT_COOLDOWN_MILLIS,
    private val timeoutRateThreshold: Double = DEFAULT_TIMEOUT_RATE_THRESHOLD,
) {
    init {
        require(hzSteps.isNotEmpty()) { "hzSteps non può essere vuoto" }
    }

    /** Indice nel [hzSteps] del regime di Hz corrente (0 = più veloce). */
    private var hzStepIndex = 0

    /** Moltiplicatore corrente sull'intervallo del tier `MEDIUM` (1 = intervallo base). */
    private var mediumStretch = 1

    private val samples = ArrDeque()
    private var cleanWindowStartMillis: Long? = null
    private var lastAdjustmentMillis: Long? = null

    val currentHz: Int get() = hzSteps[hzStepIndex]

    val currentMediumStretch: Int get() = mediumStretch

    /** Sotto regime qualunque (uno dei due assi non è al massimo). */
    val isDegraded: Boolean get() = hzStepIndex > 0 || mediumStretch > 1

    /**
     * Registra la latenza di una chiamata e il suo esito (timeout sì/no) e ricalcola il regime.
     *
     * @param nowMillis timestamp di completamento della chiamata.
     * @param latencyMillis durata della chiamata incluso l'eventuale timeout.
     * @param isTimeout true se la chiamata è scaduta (risposta mancante).
     */
    fun recordSample(nowMillis: Long, latencyMillis: Long, isTimeout: Boolean) {
        samples.addLast(Sample(nowMillis, latencyMillis, isTimeout))
        // Samples are evicted only from the front, so this assumes nowMillis never decreases
        // between calls.
        while (samples.isNotEmptyOlderThan(nowMillis, windowMillis)) {
            samples.removeFirst()
        }
        evaluate(nowMillis)
    }

    private fun evaluate(nowMillis: Long) {
        // With fewer than 3 samples the state is left as is and the clean timer neither starts nor
        // resets.
        if (samples.size < MIN_SAMPLES_FOR_EVALUATION) return

        val timeoutFraction = samples.timeoutCount().toDouble() / samples.size
        val latencyRising = isLatencyRising()
        val unhealthy = timeoutFraction > timeoutRateThreshold || latencyRising

        if (unhealthy) {
            cleanWindowStartMillis = null
            if (canAdjust(nowMillis)) {
                // Degrading is also rate-limited by the cooldown; during the cooldown an unhealthy
                // window only resets the clean timer.
                degradeOneStep()
                lastAdjustmentMillis = nowMillis
            }
            return
        }

        // The clean period starts at the first healthy evaluation and is cleared by any unhealthy
        // one, so recovery needs cleanRecoveryMillis of uninterrupted health.
        val cleanStart = cleanWindowStartMillis ?: nowMillis.also { cleanWindowStartMillis = it }
        val cleanForLongEnough = nowMillis - cleanStart >= cleanRecoveryMillis
        if (cleanForLongEnough && canAdjust(nowMillis)) {
            recoverOneStep()
            lastAdjustmentMillis = nowMillis
            // ricomincia il conteggio di stabilità per il prossimo (eventuale) recupero di step
            cleanWindowStartMillis = nowMillis
        }
    }

    private fun canAdjust(nowMillis: Long): Boolean {
        val last = lastAdjustmentMillis ?: return true
        return nowMillis - last >= adjustmentCooldownMillis
    }

    /** Confronta la metà più vecchia con la metà più recente della finestra: trend crescente → vero. */
    private fun isLatencyRising(): Boolean {
        if (samples.size < MIN_SAMPLES_FOR_TREND) return false
        val half = samples.size / 2
        val olderAvg = samples.average(0, half)
        val newerAvg = samples.average(half, samples.size)
        // Example with latencies 100, 100, 130, 130: older average 100, newer 130 > 120, so
        // latency is rising.
        return newerAvg > olderAvg * LATENCY_RISE_FACTOR
    }

    private fun degradeOneStep() {
        // Prima si allunga il medium, poi si scende sui Hz.
        if (mediumStretch < maxMediumStretch) {
            // With the defaults, degradation goes stretch 2, 3, 4, then 6, 4, 2 Hz: six steps, at
            // least 2 s apart.
            mediumStretch += 1
        } else if (hzStepIndex < hzSteps.lastIndex) {
            hzStepIndex += 1
        }
    }

    private fun recoverOneStep() {
        // Ordine inverso: prima si torna ai Hz, poi si stringe il medium.
        if (hzStepIndex > 0) {
            // Recovery undoes degradation in reverse order, bringing Hz back to the top before
            // shortening the MEDIUM interval.
            hzStepIndex -= 1
        } else if (mediumStretch > 1) {
            mediumStretch -= 1
        }
    }

    /** Campione della finestra: timestamp di completamento, latenza e flag di timeout. */
    private data class Sample(val timestampMillis: Long, val latencyMillis: Long, val isTimeout: Boolean)

    /** Deque essenziale per la finestra scorrevole dei campioni. */
    private class ArrDeque {
        private val data = ArrayDeque<Sample>()
        val size: Int get() = data.size
        fun addLast(sample: Sample) = data.addLast(sample)
        fun removeFirst(): Sample = data.removeFirst()
        fun isNotEmptyOlderThan(nowMillis: Long, windowMillis: Long): Boolean =
            data.isNotEmpty() && nowMillis - data.first().timestampMillis > windowMillis
        fun timeoutCount(): Int = data.count { it.isTimeout }
        fun average(fromInclusive: Int, toExclusive: Int): Double =
            data.toList().subList(fromInclusive, toExclusive).map { it.latencyMillis }.average()
    }

    companion object {
        /** Scala di Hz predefinita, dal più veloce al più lento. */
        val DEFAULT_HZ_STEPS: List<Int> = listOf(8, 6, 4, 2)

        const val DEFAULT_MAX_MEDIUM_STRETCH = 4
        const val DEFAULT_WINDOW_MILLIS = 5_000L
        const val DEFAULT_CLEAN_RECOVERY_MILLIS = 15_000L
        const val DEFAULT_ADJUSTMENT_COOLDOWN_MILLIS = 2_000L
        const val DEFAULT_TIMEOUT_RATE_THRESHOLD = 0.10

        /** Quanti campioni servono al minimo prima di poter giudicare il link. */
        private const val MIN_SAMPLES_FOR_EVALUATION = 3

        /** Quanti campioni servono per distinguere un trend (metà vecchia vs metà recente). */
        private const val MIN_SAMPLES_FOR_TREND = 4

        /** Soglia di "latenza che cresce": la metà recente è >20% più lenta della più vecchia. */
        private const val LATENCY_RISE_FACTOR = 1.2
    }
}
