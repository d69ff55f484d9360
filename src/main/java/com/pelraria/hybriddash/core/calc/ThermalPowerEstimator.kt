/*
 * Estimates engine power as 135 kW scaled by the RPM fraction of 6000 and by the load fraction,
 * each clamped to 0..1. For example, 3000 rpm at 50% load gives 33.75 kW.
 */
package com.pelraria.hybriddash.core.calc

object ThermalPowerEstimator {
    private const val RATED_POWER_KW = 135.0
    private const val RATED_RPM = 6000.0
    private const val REFERENCE_LOAD_PERCENT = 100.0
    const val MIN_RUNNING_RPM = 400

    fun estimateKw(engineRpm: Int, engineLoadPercent: Int): Double {
        if (engineRpm < MIN_RUNNING_RPM) return 0.0
        val rpmFraction = (engineRpm / RATED_RPM).coerceIn(0.0, 1.0)
        val loadFraction = (engineLoadPercent / REFERENCE_LOAD_PERCENT).coerceIn(0.0, 1.0)
        return RATED_POWER_KW * rpmFraction * loadFraction
    }

    /**
     * Below 400 rpm the result is 0 even without a load value; otherwise any missing input gives
     * null.
     */
    fun estimateKw(engineRpm: Int?, engineLoadPercent: Int?): Double? = when {
        engineRpm == null -> null
        engineRpm < MIN_RUNNING_RPM -> 0.0
        engineLoadPercent == null -> null
        else -> estimateKw(engineRpm, engineLoadPercent)
    }
}
