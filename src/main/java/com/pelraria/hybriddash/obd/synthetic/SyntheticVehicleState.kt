/*
 * Holds one immutable snapshot of simulated vehicle readings, with battery current and brake
 * pressure defaulting to values derived from earlier fields.
 */
package com.pelraria.hybriddash.obd.synthetic

/**
 * Defaults are computed from earlier parameters: 21 kW gives 100 A, and negative power gives
 * negative current. copy() passes the existing current and pressure along unchanged, so changing
 * batteryPowerKw or frictionBrakeActive through copy() does not recompute them.
 */
data class SyntheticVehicleState(
    val elapsedSeconds: Double,
    val speedKmh: Double,
    val engineRpm: Int,
    val engineLoadPercent: Int,
    val coolantTempC: Int,
    val mafGramsPerSec: Double,
    val socPercent: Double,
    val batteryPowerKw: Double,
    val inverterTempC: Int,
    val iceOn: Boolean,
    val fuelCut: Boolean,
    val intakeAirTempC: Int,
    val ambientTempC: Int,
    val throttlePositionPercent: Int,
    val controlModuleVoltage: Double,
    val oilTempC: Int,
    val acceleratorPedalPositionPercent: Int,
    val timingAdvanceDegrees: Double,
    val catalystTempC: Double,
    val frictionBrakeActive: Boolean = false,
    val isCharging: Boolean = false,
    val batteryVoltageVolts: Double = 210.0,
    // Derived from the nominal 210 V pack voltage, not from batteryVoltageVolts
    val batteryCurrentAmperes: Double = 1_000.0 * batteryPowerKw / 210.0,
    val brakePressureBar: Double = if (frictionBrakeActive) 12.5 else 0.0
)
