package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.core.calc.BrakeRestZeroTracker
import com.pelraria.hybriddash.core.calc.ConsumptionConfig
import com.pelraria.hybriddash.core.calc.ConsumptionHistory
import com.pelraria.hybriddash.core.calc.ConsumptionInput
import com.pelraria.hybriddash.core.calc.EngineWarmupStage
import com.pelraria.hybriddash.core.calc.EngineWarmupStageClassifier
import com.pelraria.hybriddash.core.calc.EvPercentageAccumulator
import com.pelraria.hybriddash.core.calc.FrictionBrakeClassifier
import com.pelraria.hybriddash.core.calc.InstantConsumption
import com.pelraria.hybriddash.core.calc.InstantConsumptionCalculator
import com.pelraria.hybriddash.core.calc.InstantConsumptionSmoother
import com.pelraria.hybriddash.core.calc.SpeedResolver
import com.pelraria.hybriddash.core.calc.ThermalPowerEstimator
import com.pelraria.hybriddash.core.calc.TripAccumulator
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.pids.PidDefinitionFile
import java.util.Optional
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.roundToInt

@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val consumptionPreferences: ConsumptionPreferences,
    private val vehicleBackgroundPreferences: VehicleBackgroundPreferences,
    private val displayPreferences: DisplayPreferences,
    private val licenseGate: Optional<ProLicenseGate>,
    private val tripWakeLock: TripWakeLock,
    private val persistentFuelTotalizer: PersistentFuelTotalizer,
    private val doorLockController: DoorLockController,
) : VehicleRepository, DoorLockExecutor {

    /** Id della sessione di viaggio in corso, `null` se nessuna sessione è attiva. */
    @Volatile
    private var activeSessionId: Long? = null

    /** Vero finché la nuova sessione attende il primo dato valido per partire. */
    @Volatile
    private var awaitingDataForNewSession: Boolean = false

    /** Ultimo carico motore letto, riusato quando il PID manca nel ciclo. */
    private var lastEngineLoadPercent: Int? = null

    @Volatile
    private var lastKnownSpeedKmh: Int? = null

    /** Istante dell'ultimo ciclo con almeno una risposta fresca valida. */
    @Volatile
    private var lastValidDataMillis: Long = 0L

    /** Catalogo PID usato per leggere i segnali HV dalle risposte del ciclo. */
    private var activeDefinitions: PidDefinitionFile =
        PidDefinitionOverrides.YARIS_BLE.apply(STANDARD_AND_YARIS_PIDS)

    /** Smoother del consumo istantaneo. */
    private val consumptionSmoother = InstantConsumptionSmoother()

    /** Progressi del viaggio corrente e medie. */
    private val tripAccumulator = TripAccumulator()

    /** Accumulatore percentuale EV del viaggio corrente (auto ibrida). */
    private val evAccumulator = EvPercentageAccumulator()

    /** Storico dei consumi istantanei del viaggio corrente. */
    private val consumptionHistory = ConsumptionHistory()

    /** Stadio di riscaldamento motore persistito tra i cicli di polling. */
    private var engineWarmupStage: EngineWarmupStage = EngineWarmupStage.COLD

    private val _snapshot = MutableStateFlow(VehicleSnapshot())
    override val snapshot: StateFlow<VehicleSnapshot> = _snapshot.asStateFlow()

    private val _diagnostics = MutableStateFlow(VehicleDiagnostics())

    /** Serializza l'accesso al bus OBD. */
    private val busMutex = Mutex()

    /** Esegue un ciclo di polling sotto [busMutex], decodifica le risposte e pubblica
     *  snapshot e diagnostica. */
    private suspend fun runPollCycle(transport: ObdTransport, scheduler: PollingScheduler) {
        val now = System.currentTimeMillis()
        // Only the scheduler's poll runs under the mutex; decoding and publishing below happen
        // after the bus is released, so other bus users wait just for the exchange itself.
        val result = busMutex.withLock { scheduler.pollCycle() }
        val responses = result.responses
        // A cycle counts as live data only when a command actually polled this cycle answered Ok;
        // replayed or cached responses never refresh the timestamp or start a pending session.
        if (result.freshCommands.any { responses[it] is ObdResponse.Ok }) {
            lastValidDataMillis = now
            // The flag is cleared before starting the session, so the first valid cycle starts it
            // once and later cycles skip this branch.
            if (awaitingDataForNewSession) {
                awaitingDataForNewSession = false
                startSessionIfNeeded(transport)
            }
        }
        // The wake lock is renewed on every cycle while a session is active, so it lasts only as
        // long as polling keeps running.
        if (activeSessionId != null) {
            tripWakeLock.hold()
        }
        logFreshSamples(now, result.responses, result.freshCommands)

        val pidSpeedKmh = decode(responses, "010D", StandardPid::speedKmh)
        val rpm = decode(responses, "010C", StandardPid::rpm)
        val loadPercent = decode(responses, "0104", StandardPid::engineLoadPercent)
        val coolantTempC = decode(responses, "0105", StandardPid::coolantTempC)
        val mafGramsPerSec = decode(responses, "0110", StandardPid::mafGramsPerSec)
        val intakeAirTempC = decode(responses, "010F", StandardPid::intakeAirTempC)
        val ambientTempC = decode(responses, "0146", StandardPid::ambientTempC)
        val throttlePositionPercent = decode(responses, "0111", StandardPid::throttlePositionPercent)
        val controlModuleVoltage = decode(responses, "0142", StandardPid::controlModuleVoltage)
        val oilTempC = decode(responses, "015C", StandardPid::oilTempC)
        val acceleratorPedalPositionPercent =
            decode(responses, "0149", StandardPid::acceleratorPedalPositionPercent)
        val timingAdvanceDegrees = decode(responses, "010E", StandardPid::timingAdvanceDegrees)
        val catalystTempC = decode(responses, "013C", StandardPid::catalystTempC)

        // Only the PID speed is passed to the resolver here, so the resolved speed and its source
        // come from 010D alone in this path.
        val speed = SpeedResolver.resolve(null, pidSpeedKmh, null)
        // A missing speed becomes 0.0 for the warm-up, consumption and accumulator steps, while
        // the snapshot still publishes null speed.
        val speedKmh = speed?.kmh ?: 0.0
        speed?.let { lastKnownSpeedKmh = it.kmh.toInt() }

        // The warm-up stage is carried across cycles, so each classification starts from the
        // previous stage rather than from COLD.
        engineWarmupStage = EngineWarmupStageClassifier.nextStage(engineWarmupStage, coolantTempC, speedKmh, rpm)
        if (loadPercent != null) {
            lastEngineLoadPercent = loadPercent
        }
        // Il carico mancante nel ciclo viene sostituito dall'ultimo valore noto.
        val effectiveLoadPercent = loadPercent ?: lastEngineLoadPercent
        // Thermal power uses the last known load when 0104 is missing this cycle, but the snapshot
        // below publishes the raw load, which can be null.
        val thermalPowerKw = ThermalPowerEstimator.estimateKw(rpm, effectiveLoadPercent)

        val config = ConsumptionConfig(correctionFactor = consumptionPreferences.correctionFactor)
        val input = ConsumptionInput(speedKmh, rpm, mafGramsPerSec, thermalPowerKw)
        val consumption = consumptionSmoother.add(now, InstantConsumptionCalculator.calculate(input, config))
        val litersPerHour = InstantConsumptionCalculator.computeLitersPerHour(input, config)
        // A missing fuel rate is fed as 0.0 litres per hour, so distance still accrues while no
        // fuel is counted for that sample.
        tripAccumulator.onSample(now, speedKmh, litersPerHour ?: 0.0)
        persistentFuelTotalizer.onSample(now, speedKmh, litersPerHour ?: 0.0)
        // The engine counts as running only at or above the configured minimum rpm; a missing rpm
        // counts as 0, which the EV share treats as electric driving.
        val engineRunning = (rpm ?: 0) >= config.minRunningRpm
        evAccumulator.addSample(now, speedKmh, engineRunning)

        val hvSignals = HvSignalReader.readAll(activeDefinitions, responses)
        // Con il trasporto sintetico i valori mancanti arrivano dallo stato simulato.
        val simulatedState = (transport as? SyntheticTransport)?.currentSimulatedState()

        consumptionHistory.record(
            now,
            when (consumption) {
                is InstantConsumption.Value -> consumption.kmPerLiter
                // Electric driving is recorded as a fixed 50 km/l, so the history keeps a finite
                // point instead of a gap.
                InstantConsumption.Electric -> 50.0
                InstantConsumption.NotAvailable -> null
            },
        )

        // Each HV value takes the first signal id in its list that is present; the simulated state
        // is used only when none of them is.
        val batteryVoltage = firstSignalValue(hvSignals, BATTERY_VOLTAGE_SIGNAL_IDS)
            ?: simulatedState?.batteryVoltageVolts
        val batteryCurrent = firstSignalValue(hvSignals, BATTERY_CURRENT_SIGNAL_IDS)
            ?: simulatedState?.batteryCurrentAmperes
        val rawBrakePressure = firstSignalValue(hvSignals, BRAKE_PRESSURE_SIGNAL_IDS)
        val brakePressureBar = rawBrakePressure?.let {
            // Brake pressure is measured relative to the tracked rest reading and clamped at zero;
            // for example, a raw 3.2 bar with a rest zero of 3.5 bar gives 0.0 bar.
            maxOf(0.0, it - brakeRestZeroBar(it, hvSignals))
        } ?: simulatedState?.brakePressureBar

        val model = vehicleBackgroundPreferences.selection.toModel()
        val notYarisFamily = model != VehicleModel.YARIS && model != VehicleModel.YARIS_CROSS
        val hvBatteryPowerKw = batteryPowerKw(hvSignals) ?: simulatedState?.batteryPowerKw
        // The friction brake classifier gets the raw, nullable speed rather than the 0.0 fallback,
        // so it can tell an unknown speed apart from a standstill.
        val frictionBrakeActive = FrictionBrakeClassifier.isFrictionBrakeActive(
            brakePressureBar,
            speed?.kmh,
            hvBatteryPowerKw,
            displayPreferences.frictionBrakePressureThresholdBar,
            model == VehicleModel.YARIS || model == VehicleModel.YARIS_CROSS,
            simulatedState?.frictionBrakeActive,
            hvSignals["regen_request_nm"]?.value,
            hvSignals["regen_operation_nm"]?.value,
        )

        val connectionState = transport.connectionState.value
        val averageKmPerLiter = tripAccumulator.averageKmPerLiter()
        val evPercentage = evAccumulator.evPercentage()
        val socPercent = firstSignalValue(hvSignals, SOC_SIGNAL_IDS) ?: simulatedState?.socPercent
        // The not-Yaris flag is passed to the shift position reader, so its result depends on the
        // selected model.
        val shiftPosition = resolveShiftPosition(hvSignals, notYarisFamily)
        val inverterTempC = firstSignalValue(hvSignals, INVERTER_TEMP_SIGNAL_IDS)?.roundToInt()
            ?: simulatedState?.inverterTempC
        val mgSpeedRpm = firstSignalValue(hvSignals, MG_SPEED_SIGNAL_IDS)?.roundToInt()
        val mgTorqueNm = firstSignalValue(hvSignals, MG_TORQUE_SIGNAL_IDS)

        // The argument order must match the VehicleSnapshot constructor exactly; many neighbouring
        // values share a type, so a swap would still compile.
        _snapshot.value = VehicleSnapshot(
            now,
            connectionState,
            speed?.kmh?.toInt(),
            speed?.source,
            rpm,
            loadPercent,
            coolantTempC,
            mafGramsPerSec,
            intakeAirTempC,
            ambientTempC,
            throttlePositionPercent,
            controlModuleVoltage,
            oilTempC,
            acceleratorPedalPositionPercent,
            timingAdvanceDegrees,
            catalystTempC,
            engineWarmupStage,
            thermalPowerKw,
            consumption,
            averageKmPerLiter,
            tripAccumulator.totalDistanceKm,
            tripAccumulator.tripDurationMillis,
            evPercentage,
            hvSignals,
            socPercent,
            shiftPosition,
            frictionBrakeActive,
            hvBatteryPowerKw,
            inverterTempC,
            mgSpeedRpm,
            mgTorqueNm,
            consumptionHistory.snapshot(),
            batteryVoltage,
            batteryCurrent,
            brakePressureBar,
        )

        // The license gate only sees snapshots from a real transport, never from simulated data.
        if (!isSimulatedTransport()) {
            licenseGate.ifPresent { gate -> gate.onSnapshot(_snapshot.value) }
        }
        // The door lock controller sees every published snapshot, simulated ones included.
        doorLockController.onSnapshot(_snapshot.value)
        _diagnostics.value = buildDiagnostics(transport, scheduler)
    }

    private companion object {
        private val SOC_SIGNAL_IDS = listOf("hv_soc", "hv_soc_std", "hv_soc_7d2")
        private val BATTERY_VOLTAGE_SIGNAL_IDS = listOf("hv_battery_voltage", "hv_voltage_std")
        private val BATTERY_CURRENT_SIGNAL_IDS = listOf("hv_battery_current")
        private val INVERTER_TEMP_SIGNAL_IDS = listOf("inverter_coolant_temp_c")
        private val MG_SPEED_SIGNAL_IDS = listOf("mg_speed_rpm")
        private val MG_TORQUE_SIGNAL_IDS = listOf("mg_torque_nm")
        /**
         * Brake pressure uses the same ids as the rest zero tracker, so the pressure read here and
         * the baseline subtracted from it come from the same signals.
         */
        private val BRAKE_PRESSURE_SIGNAL_IDS = BrakeRestZeroTracker.PRESSURE_SIGNAL_IDS
    }
}
