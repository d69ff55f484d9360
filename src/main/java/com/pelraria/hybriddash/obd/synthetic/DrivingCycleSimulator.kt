package com.pelraria.hybriddash.obd.synthetic

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Deterministic synthetic driving cycle for the mock backend.
 *
 * One 240 s cycle, phased so the dashboard exercises the interesting hybrid
 * behaviors: an EV start, city driving where a hill or a low SOC forces the
 * ICE on, a decel with fuel cut and regen to a stop, a stop at a light with
 * the engine off, a highway run that holds the ICE on while the pack
 * recharges, and a short coast into the cycle wrap. Warm-up fields (coolant,
 * oil, intake air, inverter, timing) follow the unwrapped elapsed time, so
 * they keep warming across laps instead of resetting.
 *
 * Determinism: [stateAt] is a pure function of (seed, input time). Noise is a
 * hash of (seed, 10 Hz tick, field), so repeated polls within one tick
 * return identical state.
 *
 * Battery convention: battery_power_kw positive = discharge.
 * Cycle: 0-30 EV start → 30-100 city (ICE on for the hill / low SOC) →
 * 100-130 decel with fuel cut + regen → 130-150 stop, engine off →
 * 150-230 highway, ICE on → 230-240 coast → 240 == 0 next lap.
 */
class DrivingCycleSimulator(private val seed: Long) {

    fun stateAt(elapsedSeconds: Double): SyntheticVehicleState {
        // The phase input wraps into one cycle; warm-up fields use the unwrapped time.
        val phaseInput = elapsedSeconds.mod(CYCLE_PERIOD_SECONDS)
        // Noise is keyed by the wrapped time, so the jitter pattern repeats exactly every lap,
        // while the warm-up fields below keep using the unwrapped time.
        val noise = NoiseSource(seed, tickIndex(phaseInput))
        val phase = phaseAt(phaseInput)

        // --- Motion ---
        // A stopped phase reads exactly 0; a moving one gets noise but never goes negative.
        val speedKmh = if (phase.speedKmh == 0.0) {
            // The stop phase skips noise so speed reads exactly zero at the light, rather than
            // flickering just above it.
            0.0
        } else {
            (phase.speedKmh + noise.next("speed", 1.2)).coerceAtLeast(0.0)
        }

        // --- Driveline ---
        val socPercent = phase.socPercent.coerceIn(0.0, 100.0)
        val iceOn = phase.iceOn
        val fuelCut = phase.fuelCut
        // toInt truncates toward zero before the clamp. A target near 0 plus negative noise
        // therefore ends at 0, never below it.
        val engineRpm = if (iceOn) (phase.engineRpm + noise.next("rpm", 40.0)).toInt().coerceAtLeast(0) else 0
        val mafGramsPerSec = if (iceOn) {
            (phase.mafGramsPerSec + noise.next("maf", 0.3)).coerceAtLeast(0.0)
        } else 0.0
        val engineLoadPercent = if (iceOn) {
            (phase.engineLoadPercent + noise.next("load", 3.0)).toInt().coerceIn(0, 100)
        } else 0

        // --- Thermal ---
        val coolantTempC = globalCoolantTempC(elapsedSeconds, noise)
        // Noise is added after the phase target, so a target near 0 kW (stop at 0.2) can flip
        // between discharge and charge from tick to tick.
        val batteryPowerKw = phase.batteryPowerKw + noise.next("battery", 0.6)
        // Inverter warms with elapsed time (continuous, coarsely quantized),
        // plus a small load bump from pack power.
        val inverterTempC = inverterTempC(elapsedSeconds, batteryPowerKw, noise)
        // Ambient is truncated to whole degrees first, so the intake reading sits on top of an
        // integer ambient.
        val ambientTempC = (AMBIENT_C + noise.next("ambient", 0.5)).toInt()
        val intakeAirTempC = (
            ambientTempC + intakeHeatSoakC(elapsedSeconds) + noise.next("iat", 0.5)
            ).toInt()

        // --- Stand-in PIDs ---
        // Idle throttle shows a believable idle valve opening (not the no-data
        // sentinel): IDLE_THROTTLE_PERCENT plus noise, quantized.
        val throttlePercent = if (iceOn) {
            (engineLoadPercent + noise.next("throttle", 2.0)).toInt().coerceIn(0, 100)
        } else {
            (IDLE_THROTTLE_PERCENT + noise.next("throttle", 2.0)).toInt().coerceIn(0, 100)
        }
        val controlModuleVoltageV = CONTROL_MODULE_VOLTAGE + noise.next("voltage12v", 0.15)

        // --- Extended sensor set ---
        // Oil warms with elapsed time.
        val oilTempC = globalOilTempC(elapsedSeconds, noise)
        // Catalyst tracks driven load; sits near ambient while the ICE is off.
        val catalystTempC = catalystTempC(engineLoadPercent, engineRpm, iceOn, noise)
        // Timing moves from the cold to the warm advance over the coolant warm-up time.
        val timingAdvanceDeg = run {
            // At 70 s the warmth is 0.5, giving −5 + 19·0.5 = 4.5° before noise. From 140 s on, it
            // stays at 14°.
            val warmth = minOf(1.0, elapsedSeconds / COOLANT_WARMUP_SECONDS)
            val base = TIMING_ADVANCE_COLD_DEG +
                (TIMING_ADVANCE_WARM_DEG - TIMING_ADVANCE_COLD_DEG) * warmth
            base + noise.next("timing", 1.0)
        }
        // Accelerator pedal mirrors load, with the same idle floor as the throttle.
        val pedalPercent = if (iceOn) {
            (engineLoadPercent + noise.next("pedal", 2.0)).toInt().coerceIn(0, 100)
        } else {
            (IDLE_THROTTLE_PERCENT + noise.next("pedal", 2.0)).toInt().coerceIn(0, 100)
        }

        // The isCharging flag below is taken from the noisy battery power, where negative means
        // charging.
        return SyntheticVehicleState(
            elapsedSeconds = elapsedSeconds,
            speedKmh = speedKmh,
            engineRpm = engineRpm,
            engineLoadPercent = engineLoadPercent,
            coolantTempC = coolantTempC,
            mafGramsPerSec = mafGramsPerSec,
            socPercent = socPercent,
            batteryPowerKw = batteryPowerKw,
            inverterTempC = inverterTempC,
            iceOn = iceOn,
            fuelCut = fuelCut,
            intakeAirTempC = intakeAirTempC,
            ambientTempC = ambientTempC,
            throttlePositionPercent = throttlePercent,
            controlModuleVoltage = controlModuleVoltageV,
            oilTempC = oilTempC,
            acceleratorPedalPositionPercent = pedalPercent,
            timingAdvanceDegrees = timingAdvanceDeg,
            catalystTempC = catalystTempC,
            isCharging = batteryPowerKw < 0.0,
        )
    }

    /** Exhaust climbs with load and RPM; relaxes to ambient (with a touch of noise) when the engine is off. */
    private fun catalystTempC(engineLoadPercent: Int, engineRpm: Int, iceOn: Boolean, noise: NoiseSource): Double {
        // With the engine off, the catalyst returns immediately and ignores load and rpm.
        if (!iceOn) return AMBIENT_C + noise.next("catalyst", 5.0)
        val loadWarmth = (engineLoadPercent / 100.0).coerceIn(0.0, 1.0)
        val rpmWarmth = (engineRpm / 3000.0).coerceIn(0.0, 1.0)
        // RPM alone counts at 60 % weight. At the highway target of 1800 rpm and 30 % load,
        // rpmWarmth·0.6 = 0.36 beats 0.30, so the base is 20 + 430·0.36 ≈ 175 °C.
        val warmth = maxOf(loadWarmth, rpmWarmth * 0.6)
        return CATALYST_COLD_C + (CATALYST_HOT_C - CATALYST_COLD_C) * warmth + noise.next("catalyst", 10.0)
    }

    /** Warms with elapsed time (continuous, coarsely quantized); adds a small load bump from pack power. */
    private fun inverterTempC(elapsedSeconds: Double, batteryPowerKw: Double, noise: NoiseSource): Int {
        // At 100 s: 22 + 33·0.5 = 38.5 °C. A 10 kW draw or charge adds 3 °C either way, because
        // the bump uses the absolute power.
        val warmth = minOf(1.0, elapsedSeconds / INVERTER_WARMUP_SECONDS)
        val base = INVERTER_START_C + (INVERTER_OPERATING_C - INVERTER_START_C) * warmth
        val loadBump = kotlin.math.abs(batteryPowerKw) * 0.3
        return (base + loadBump + noise.next("inverter", 0.6)).toInt()
    }

    /**
     * Coolant warms with elapsed time rather than the cycle tick, so it does
     * not reset every lap. Whole degrees, like the thermistor PIDs.
     */
    private fun globalCoolantTempC(elapsedSeconds: Double, noise: NoiseSource): Int {
        // At 70 s: 18 + 72·0.5 = 54 °C before noise. Coolant holds at 90 from 140 s of total
        // elapsed time, across laps.
        val warmth = minOf(1.0, elapsedSeconds / COOLANT_WARMUP_SECONDS)
        val base = COOLANT_START_C + (COOLANT_OPERATING_C - COOLANT_START_C) * warmth
        return (base + noise.next("coolant", 0.8)).toInt()
    }

    /** Oil warms more slowly than coolant, to a higher operating temperature. */
    private fun globalOilTempC(elapsedSeconds: Double, noise: NoiseSource): Int {
        // At 110 s: 18 + 87·0.5 = 61.5 °C. Oil reaches 105 only at 220 s, later than coolant.
        val warmth = minOf(1.0, elapsedSeconds / OIL_WARMUP_SECONDS)
        val base = OIL_START_C + (OIL_OPERATING_C - OIL_START_C) * warmth
        return (base + noise.next("oil", 0.8)).toInt()
    }

    /** Intake manifold air soaks up engine-bay heat as the engine warms. */
    private fun intakeHeatSoakC(elapsedSeconds: Double): Double =
        minOf(1.0, elapsedSeconds / COOLANT_WARMUP_SECONDS) * INTAKE_HEAT_SOAK_C

    /** Target (noise-free) values for one slice of the cycle. */
    private data class Phase(
        val speedKmh: Double,
        val engineRpm: Double,
        val engineLoadPercent: Double,
        val mafGramsPerSec: Double,
        val socPercent: Double,
        val batteryPowerKw: Double,
        val iceOn: Boolean,
        val fuelCut: Boolean,
    )

    /**
     * The branches rely on the ascending boundary order. Each one assumes t is at or above the
     * previous end, so reordering the constants or the branches would mis-slice the cycle.
     */
    private fun phaseAt(t: Double): Phase = when {
        // --- 0-30 s: EV launch ---
        t < EV_START_END -> {
            val p = t / EV_START_END
            Phase(
                speedKmh = lerp(0.0, 40.0, p),
                engineRpm = 0.0,
                engineLoadPercent = 0.0,
                mafGramsPerSec = 0.0,
                socPercent = lerp(55.0, 47.0, p),
                batteryPowerKw = lerp(2.0, 12.0, p),
                iceOn = false,
                fuelCut = false,
            )
        }
        // --- 30-100 s: city. The hill (speed above 45 km/h) forces the ICE ON ---
        t < ICE_CITY_END -> {
            val u = t - EV_START_END
            // City speed oscillates around 42 km/h with a 20 s period.
            val cruise = 42.0 + 13.0 * sin(2.0 * PI * u / 20.0)
            val soc = lerp(47.0, 32.0, u / 70.0)
            // ICE runs on the hill or when the SOC drops below 30 %.
            val ice = cruise > 45.0 || soc < 30.0
            Phase(
                speedKmh = cruise,
                engineRpm = if (ice) 1200.0 + 15.0 * cruise else 0.0,
                engineLoadPercent = if (ice) 35.0 + 0.3 * cruise else 0.0,
                mafGramsPerSec = if (ice) 5.0 + 0.12 * cruise else 0.0,
                socPercent = soc,
                batteryPowerKw = if (ice) -2.0 else 9.0,
                iceOn = ice,
                fuelCut = false,
            )
        }
        // --- 100-130 s: lift-off + brake to a stop; decel fuel-cut + regen ---
        t < DECEL_BRAKE_END -> {
            // u runs from 0 to 1 across the 30 s slice, so every ramp below ends exactly at the
            // stop phase's start.
            val u = (t - ICE_CITY_END) / (DECEL_BRAKE_END - ICE_CITY_END)
            Phase(
                speedKmh = lerp(45.0, 5.0, u),
                engineRpm = lerp(2000.0, 800.0, u),
                engineLoadPercent = 0.0, // over-run: no fueling demanded
                mafGramsPerSec = lerp(1.5, 0.5, u),
                socPercent = lerp(32.0, 40.0, u),
                batteryPowerKw = lerp(-6.0, -14.0, u),
                iceOn = true,
                fuelCut = true,
            )
        }
        // --- 130-150 s: stopped at a light, engine off ---
        t < STOP_END -> Phase(
            speedKmh = 0.0,
            engineRpm = 0.0,
            engineLoadPercent = 0.0,
            mafGramsPerSec = 0.0,
            socPercent = 39.5,
            batteryPowerKw = 0.2,
            iceOn = false,
            fuelCut = false,
        )
        // --- 150-230 s: highway. Accelerate to 100 km/h, then hold ICE ON ---
        t < HIGHWAY_END -> {
            val u = t - STOP_END
            // The first 15 s of the highway run ramp from 20 to 100 km/h. After that, speed is
            // held flat.
            val speed = if (u < 15.0) lerp(20.0, 100.0, u / 15.0) else 100.0
            // The pack recharges from 39.5 % to 50 % over the highway run.
            val soc = lerp(39.5, 50.0, u / 80.0)
            Phase(
                speedKmh = speed,
                engineRpm = 1800.0,
                engineLoadPercent = 30.0,
                mafGramsPerSec = HIGHWAY_MAF_G_S,
                socPercent = soc,
                batteryPowerKw = -2.0,
                iceOn = true,
                fuelCut = false,
            )
        }
        // --- 230-240 s: coast down to a stop into the cycle wrap ---
        else -> {
            // u runs from 0 to 1 over the final 10 s, ending at 55 % SOC. That matches the EV
            // start, so the lap wraps without a jump.
            val u = (t - HIGHWAY_END) / (CYCLE_PERIOD_SECONDS - HIGHWAY_END)
            Phase(
                speedKmh = lerp(100.0, 0.0, u),
                engineRpm = lerp(1800.0, 0.0, u),
                engineLoadPercent = lerp(30.0, 0.0, u),
                mafGramsPerSec = lerp(HIGHWAY_MAF_G_S, 0.0, u),
                socPercent = lerp(50.0, 55.0, u),
                batteryPowerKw = lerp(0.0, 2.0, u),
                iceOn = u < 0.5,
                fuelCut = false,
            )
        }
    }

    private fun lerp(a: Double, b: Double, p: Double): Double =
        a + (b - a) * p.coerceIn(0.0, 1.0)

    private fun tickIndex(elapsedSeconds: Double): Long =
        (elapsedSeconds * TICKS_PER_SECOND).toLong()

    /**
     * Stateless deterministic jitter: the same (seed, tick, field) always
     * yields the same value, independent of call order and thread.
     */
    private class NoiseSource(
        private val seed: Long,
        private val tickIndex: Long,
    ) {
        fun next(field: String, amplitude: Double): Double {
            val mixed = seed xor tickIndex
            // The generator is rebuilt from seed, tick and the field name's hash on every call.
            // The same name within one tick therefore always gives the same value, so each field
            // needs its own name. The branches that reuse "throttle", "pedal" or "catalyst" only
            // ever run one side.
            val rng = Random(mixed xor field.hashCode().toLong())
            return rng.nextDouble(-amplitude, amplitude)
        }
    }

    private companion object {
        const val TICKS_PER_SECOND = 10.0

        // Phase boundaries (seconds).
        const val EV_START_END = 30.0
        const val ICE_CITY_END = 100.0
        const val DECEL_BRAKE_END = 130.0
        const val STOP_END = 150.0
        const val HIGHWAY_END = 230.0
        const val CYCLE_PERIOD_SECONDS = 240.0

        // Vehicle-status constants.
        const val COOLANT_START_C = 18.0
        const val COOLANT_OPERATING_C = 90.0
        const val COOLANT_WARMUP_SECONDS = 140.0
        const val INTAKE_HEAT_SOAK_C = 15.0
        const val AMBIENT_C = 20.0
        const val IDLE_THROTTLE_PERCENT = 6.0
        const val CONTROL_MODULE_VOLTAGE = 14.2
        const val INVERTER_START_C = 22.0
        const val INVERTER_OPERATING_C = 55.0
        const val INVERTER_WARMUP_SECONDS = 200.0

        // Extended-sensor constants.
        const val OIL_START_C = 18.0
        const val OIL_OPERATING_C = 105.0
        const val OIL_WARMUP_SECONDS = 220.0
        const val CATALYST_COLD_C = 20.0
        const val CATALYST_HOT_C = 450.0
        const val TIMING_ADVANCE_COLD_DEG = -5.0
        const val TIMING_ADVANCE_WARM_DEG = 14.0

        // Highway MAF, in grams/second.
        const val HIGHWAY_MAF_G_S = 15.3
    }
}
