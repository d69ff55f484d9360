/*
 * Derives the next warm-up stage from coolant temperature, speed, RPM and the previous stage.
 * Callers feed each result back in as previous on the next call, because the hottest band depends
 * on that history.
 */
package com.pelraria.hybriddash.core.calc

object EngineWarmupStageClassifier {
    private const val S2_MAX_ECT_C = 65
    private const val S1B_MAX_ECT_C = 55
    private const val S1A_MAX_ECT_C = 40

    private const val STOPPED_SPEED_KMH = 0.0
    private const val STOPPED_RPM = 0

    fun nextStage(
        previous: EngineWarmupStage,
        coolantTempC: Int?,
        speedKmh: Double,
        engineRpm: Int?,
    ): EngineWarmupStage {
        val ect = coolantTempC ?: return previous
        val rpm = engineRpm ?: STOPPED_RPM

        // A null RPM counts as stopped, so S0 holds until a nonzero RPM arrives, whatever the
        // coolant reads.
        if (rpm == STOPPED_RPM && previous == EngineWarmupStage.S0) {
            return EngineWarmupStage.S0
        }

        return when {
            ect < S1A_MAX_ECT_C -> EngineWarmupStage.S1A
            ect < S1B_MAX_ECT_C -> EngineWarmupStage.S1B
            ect < S2_MAX_ECT_C -> EngineWarmupStage.S2
            // At or above 65 °C, S4 is sticky once reached. It is entered only from S2 or S3, and
            // only while speed is zero and RPM is zero.
            previous == EngineWarmupStage.S4 -> EngineWarmupStage.S4
            previous == EngineWarmupStage.S2 || previous == EngineWarmupStage.S3 -> {
                if (speedKmh <= STOPPED_SPEED_KMH && rpm == STOPPED_RPM) {
                    EngineWarmupStage.S4
                } else {
                    EngineWarmupStage.S3
                }
            }
            else -> EngineWarmupStage.S3
        }
    }
}
