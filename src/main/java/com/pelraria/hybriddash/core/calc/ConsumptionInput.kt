package com.pelraria.hybriddash.core.calc

/**
 * Null fields mean the value is not available from the vehicle.
 */
data class ConsumptionInput(
    val speedKmh: Double,
    val engineRpm: Int?,
    val mafGramsPerSec: Double?,
    val thermalPowerKw: Double?,
    /** PID DFCO; null se non disponibile. */
    val fuelCutActive: Boolean? = null,
    val injectionVolumeMlPerSec: Double? = null,
)
