package com.pelraria.hybriddash.core.calc

/**
 * The defaults are an AFR of 14.1 and a density of 745 g/L; a correction of 1.0 leaves the
 * estimate unchanged.
 */
data class ConsumptionConfig(
    val afr: Double = 14.1,
    val fuelDensityGramsPerLiter: Double = 745.0,
    /** Fattore di taratura. 1.0 = nessuna correzione. */
    val correctionFactor: Double = 1.0,
    val minRunningRpm: Int = ThermalPowerEstimator.MIN_RUNNING_RPM,

    /** Soglia di potenza termica (kW) sotto cui il consumo si considera nullo. */
    val thermalPowerZeroThresholdKw: Double = 0.05,
)
