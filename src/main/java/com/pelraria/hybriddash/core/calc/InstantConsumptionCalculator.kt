/*
 * Turns one ConsumptionInput into an instant fuel figure. Below 1 km/h there is no reading.
 * Otherwise flow in L/h comes from injection volume or from mass air flow and is scaled by the
 * config correction factor, then converted to km/L and capped at 50. Injection volume wins
 * whenever present, and only the air-flow path is forced to zero by fuel cut, low RPM or low
 * thermal power.
 */
package com.pelraria.hybriddash.core.calc

object InstantConsumptionCalculator {

    private const val SATURATION_KM_PER_LITER = 50.0

    private const val ZERO_FLOW_EPSILON_L_PER_H = 1e-6

    private const val STOPPED_THRESHOLD_KMH = 1.0

    fun calculate(input: ConsumptionInput, config: ConsumptionConfig = ConsumptionConfig()): InstantConsumption {
        if (input.speedKmh < STOPPED_THRESHOLD_KMH) return InstantConsumption.NotAvailable

        val litersPerHour = computeLitersPerHour(input, config) ?: return InstantConsumption.NotAvailable
        // Near-zero flow while moving is reported as Electric instead of an enormous km/L.
        if (litersPerHour <= ZERO_FLOW_EPSILON_L_PER_H) return InstantConsumption.Electric

        val kmPerLiter = input.speedKmh / litersPerHour
        val litersPer100Km = litersPerHour / input.speedKmh * 100.0
        // The cap keeps litersPer100Km uncapped. For example, 60 km/h at 1 L/h is 60 km/L, which
        // is reported as 50 and saturated, with 1.67 L/100 km.
        return if (kmPerLiter > SATURATION_KM_PER_LITER) {
            InstantConsumption.Value(SATURATION_KM_PER_LITER, saturated = true, litersPer100Km = litersPer100Km)
        } else {
            InstantConsumption.Value(kmPerLiter, saturated = false, litersPer100Km = litersPer100Km)
        }
    }

    fun computeLitersPerHour(
        input: ConsumptionInput,
        config: ConsumptionConfig = ConsumptionConfig(),
    ): Double? = rawLitersPerHour(input, config)?.let { it * config.correctionFactor }

    private fun rawLitersPerHour(input: ConsumptionInput, config: ConsumptionConfig): Double? {
        input.injectionVolumeMlPerSec?.let { mlPerSec -> return mlPerSec * 3.6 }
        input.mafGramsPerSec?.let { maf ->
            if (isGatedToZero(input, config)) return 0.0
            return maf / config.afr * 3600.0 / config.fuelDensityGramsPerLiter
        }
        return null
    }

    private fun isGatedToZero(input: ConsumptionInput, config: ConsumptionConfig): Boolean {
        if (input.fuelCutActive == true) return true
        if ((input.engineRpm ?: 0) < config.minRunningRpm) return true
        val thermalPower = input.thermalPowerKw
        return thermalPower != null && thermalPower <= config.thermalPowerZeroThresholdKw
    }
}
