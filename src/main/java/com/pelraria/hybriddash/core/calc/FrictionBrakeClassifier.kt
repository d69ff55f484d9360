/*
 * Decides whether friction brakes are engaged from brake pressure, speed and battery power, with
 * regen request and operation checked when both are known. Missing pressure returns
 * fallbackSynthetic, so the result may be null.
 */
package com.pelraria.hybriddash.core.calc

object FrictionBrakeClassifier {
    const val REST_PRESSURE_THRESHOLD_BAR = 1.5
    const val LOW_SPEED_THRESHOLD_KMH = 10.0

    const val REGEN_REQUEST_MIN = 5.0
    const val REGEN_SHORTFALL_MIN = 8.0
    const val REGEN_SHORTFALL_RATIO = 0.25

    /**
     * Both limits are negative. Battery power at or below the selected limit is treated as regen
     * saturation.
     */
    const val YARIS_MAX_REGEN_KW = -18.0
    const val CHR_MAX_REGEN_KW = -25.0

    fun isFrictionBrakeActive(
        brakePressureBar: Double?,
        speedKmh: Double?,
        batteryPowerKw: Double?,
        thresholdBar: Float,
        isYarisFamily: Boolean,
        fallbackSynthetic: Boolean? = null,
        regenRequest: Double? = null,
        regenOperation: Double? = null,
    ): Boolean? {
        if (brakePressureBar == null) return fallbackSynthetic
        if (brakePressureBar <= REST_PRESSURE_THRESHOLD_BAR) return false
        // This check runs before thresholdBar, so below 10 km/h any pressure above the 1.5 bar
        // rest level counts as braking.
        if (speedKmh != null && speedKmh < LOW_SPEED_THRESHOLD_KMH) return true
        if (brakePressureBar >= thresholdBar) return true

        val maxRegen = if (isYarisFamily) YARIS_MAX_REGEN_KW else CHR_MAX_REGEN_KW

        // When this branch applies, its result is final. For example, request 40 and operation 28
        // give a shortfall of 12, which meets both 8 and 10 (25% of 40), so it returns true.
        if (regenRequest != null && regenOperation != null && regenRequest >= REGEN_REQUEST_MIN) {
            val shortfall = regenRequest - regenOperation
            val imminentSaturation = shortfall >= REGEN_SHORTFALL_MIN &&
                shortfall >= regenRequest * REGEN_SHORTFALL_RATIO
            val saturating = batteryPowerKw != null && batteryPowerKw <= maxRegen
            return imminentSaturation || saturating
        }

        if (batteryPowerKw != null && batteryPowerKw <= maxRegen) return true
        if (batteryPowerKw != null && batteryPowerKw > -1.0 && brakePressureBar >= 3.0) return true

        return false
    }
}
