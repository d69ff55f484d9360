package com.pelraria.hybriddash.core.render

/**
 * Scala shift-light a 16 segmenti: la prima metà copre da [START_RPM] a [KNEE_RPM],
 * la seconda da [KNEE_RPM] a [FULL_SCALE_RPM].
 *
 * [litCount] è il numero di segmenti accesi: in salita si accendono subito, in discesa
 * si spengono solo con [HYSTERESIS_RPM] di margine.
 */
class ShiftLightScale {
    private var litCount = 0

    /** Conteggio acceso col regime appena misurato. Null conta come 0 giri. */
    fun update(rpm: Int?): Int {
        // A missing reading counts as 0 rpm, which lights no segment.
        val r = rpm ?: 0
        val up = countAt(r)
        // Counting at rpm + 50 keeps a segment lit until the rpm drops more than 50 below its
        // threshold. For example, at 1200 two segments are lit. At 1160 it stays at 2 (1210 ≥
        // 1200). At 1140 it drops to 1.
        val down = countAt(r + HYSTERESIS_RPM)
        // Rising takes effect at once. Falling can never go below the current up count, because
        // down is always at least up.
        litCount = if (up > litCount) up else minOf(down, litCount)
        return litCount
    }

    companion object {
        const val TOTAL_SEGMENTS = 16

        /** Soglia del primo segmento. */
        const val START_RPM = 800

        /** Fine della prima metà della scala, inizio della seconda. */
        const val KNEE_RPM = 2400

        /** Fondoscala: soglia dell'ultimo segmento. */
        const val FULL_SCALE_RPM = 5800

        /** Margine in RPM prima che un segmento acceso si spenga. */
        const val HYSTERESIS_RPM = 50

        private const val HALF = TOTAL_SEGMENTS / 2 // 8

        /** Regime di accensione del segmento [led], 1..16. */
        fun thresholdRpm(led: Int): Int = when {
            led <= 1 -> START_RPM
            // Integer math with 1600/8: segment 2 is 1200 and segment 8 is 2400. Segment 1 is
            // pinned at 800, so the first step is 400.
            led <= HALF -> START_RPM + led * (KNEE_RPM - START_RPM) / HALF
            else -> KNEE_RPM + (led - HALF) * (FULL_SCALE_RPM - KNEE_RPM) / (TOTAL_SEGMENTS - HALF)
        }

        /**
         * The thresholds increase with the segment number, so this equals the highest segment
         * whose threshold is reached.
         */
        private fun countAt(rpm: Int): Int =
            (1..TOTAL_SEGMENTS).count { rpm >= thresholdRpm(it) }
    }
}
