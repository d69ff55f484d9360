/*
 * Holds one immutable reading of the vehicle: standard engine values, trip figures computed
 * elsewhere, hybrid-system signals keyed by string id, and license flags. The hybrid getters all
 * read through hvSignalValue, so they only see what was stored in hvSignals for their ids. EMPTY
 * gives a disconnected starting value with every optional reading absent.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.core.calc.EngineWarmupStage
import com.pelraria.hybriddash.core.calc.InstantConsumption
import com.pelraria.hybriddash.core.calc.SpeedSource
import com.pelraria.hybriddash.obd.ConnectionState

data class VehicleSnapshot(
    val timestampMillis: Long,
    val connectionState: ConnectionState,
    // Standard
    val speedKmh: Int?,
    val speedSource: SpeedSource?,
    val engineRpm: Int?,
    val engineLoadPercent: Int?,
    val coolantTempC: Int?,
    val mafGramsPerSec: Double?,
    val intakeAirTempC: Int?,
    val ambientTempC: Int?,
    val throttlePositionPercent: Int?,
    val controlModuleVoltage: Double?,
    val oilTempC: Int?,
    val acceleratorPedalPositionPercent: Int?,
    val timingAdvanceDegrees: Double?,
    val catalystTempC: Double?,
    val engineWarmupStage: EngineWarmupStage?,
    val thermalPowerKw: Double?,
    // Calcolati
    val instantConsumption: InstantConsumption,
    val tripAverageKmPerLiter: Double?,
    val tripDistanceKm: Double,
    val tripDurationMillis: Long = 0L,
    val evPercentage: Double?,
    val hvSignals: Map<String, PidSignalReading>,
    val socPercent: Double?,
    val shiftPosition: ShiftPosition?,
    val frictionBrakeActive: Boolean? = null,
    val batteryPowerKw: Double?,
    val inverterTempC: Int?,
    val mgSpeedRpm: Int?,
    val mgTorqueNm: Double?,
    val consumptionHistory: List<Double?>,
    val batteryVoltageVolts: Double? = null,
    val batteryCurrentAmperes: Double? = null,
    val brakePressureBar: Double? = null,
    // Licenza
    val licenseRequired: Boolean = false,
    val trialExpired: Boolean = false
) {
    /**
     * Yields null when no reading is stored under the id, so callers cannot tell a missing signal
     * from a null value.
     */
    fun hvSignalValue(id: String): Double? = hvSignals[id]?.value

    /**
     * Takes the highest value among the three 7d2 candidates that have one; for example 31.0,
     * absent and 33.5 give 33.5. The 747 fallback id is read only when none of the three has a
     * value.
     */
    val hvBatteryTempC: Double?
        get() = HV_BATTERY_TEMP_SIGNAL_IDS
            .mapNotNull(::hvSignalValue)
            .maxOrNull()
            ?: hvSignalValue(HV_BATTERY_TEMP_FALLBACK_SIGNAL_ID)

    val hvFanLevel: Double?
        get() = hvSignalValue(HV_FAN_LEVEL_SIGNAL_ID)

    val regenOperation: Double?
        get() = hvSignalValue(REGEN_OPERATION_SIGNAL_ID)

    companion object {
        // Fields left out here keep their declared defaults, so tripDurationMillis is 0 and both
        // license flags are false. Trip distance is 0.0 rather than null because that field is not
        // nullable.
        val EMPTY = VehicleSnapshot(
            timestampMillis = 0L,
            connectionState = ConnectionState.Disconnected,
            speedKmh = null,
            speedSource = null,
            engineRpm = null,
            engineLoadPercent = null,
            coolantTempC = null,
            mafGramsPerSec = null,
            intakeAirTempC = null,
            ambientTempC = null,
            throttlePositionPercent = null,
            controlModuleVoltage = null,
            oilTempC = null,
            acceleratorPedalPositionPercent = null,
            timingAdvanceDegrees = null,
            catalystTempC = null,
            engineWarmupStage = null,
            thermalPowerKw = null,
            instantConsumption = InstantConsumption.NotAvailable,
            tripAverageKmPerLiter = null,
            tripDistanceKm = 0.0,
            hvSignals = emptyMap(),
            evPercentage = null,
            socPercent = null,
            shiftPosition = null,
            frictionBrakeActive = null,
            batteryPowerKw = null,
            inverterTempC = null,
            mgSpeedRpm = null,
            mgTorqueNm = null,
            consumptionHistory = emptyList()
        )

        // The order of these ids does not change the result, since hvBatteryTempC takes their
        // maximum.
        val HV_BATTERY_TEMP_SIGNAL_IDS = listOf(
            "hv_temp_candidate_7d2_1814_c",
            "hv_temp_candidate_7d2_1814_sensor2_c",
            "hv_temp_candidate_7d2_1814_sensor3_c"
        )
        const val HV_BATTERY_TEMP_FALLBACK_SIGNAL_ID = "hv_temp_candidate_747_1814_c"
        const val HV_FAN_LEVEL_SIGNAL_ID = "hv_fan_7d2_level"
        // The regenOperation getter reads the signal stored under this id.
        const val REGEN_OPERATION_SIGNAL_ID = "regen_operation_nm"
        const val REGEN_REQUEST_SIGNAL_ID = "regen_request_nm"
    }
}
