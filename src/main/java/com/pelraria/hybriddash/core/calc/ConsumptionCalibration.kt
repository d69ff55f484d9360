package com.pelraria.hybriddash.core.calc

/**
 * Calibra il fattore di correzione: nuovo fattore = vecchio x (litri reali / litri stimati).
 */
object ConsumptionCalibration {

    /** Il nuovo fattore, o null se i litri stimati o reali non sono positivi. */
    fun proposeCorrectionFactor(
        currentFactor: Double,
        estimatedLiters: Double,
        actualLiters: Double,
    ): Double? {
        // A zero estimate would divide by zero; a non-positive actual value would produce an
        // unusable factor.
        if (estimatedLiters <= 0.0 || actualLiters <= 0.0) return null
        // For example, 1.0 × (5.5 / 5.0) = 1.1 when the real fill-up is 10% higher than estimated.
        return currentFactor * (actualLiters / estimatedLiters)
    }
}
