package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.core.calc.BrakeRestZeroTracker
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.logging.LogEntry
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdResponseCodec
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.bluetooth.BluetoothTransport
import com.pelraria.hybriddash.obd.scheduler.PollPriority
import com.pelraria.hybriddash.obd.scheduler.PollTarget
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.pids.PidDefinitionFile
import com.pelraria.hybriddash.pids.PidPriority
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.roundToInt

@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val transportFactory: ObdTransportFactory,
    private val tripLogRepository: TripLogRepository,
    private val displayPreferences: DisplayPreferences,
) : VehicleRepository, DoorLockExecutor {

    /**
     * Volatile so a session started or stopped on another thread is seen by the logging path.
     */
    @Volatile
    private var activeSessionId: Long? = null

    private val brakeRestZeroTracker = BrakeRestZeroTracker()

    private fun resolveShiftPosition(
        hvSignals: Map<String, PidSignalReading>,
        hasSequentialGears: Boolean,
    ): ShiftPosition? {
        // Body signals take precedence over the lever signal, which in turn takes precedence over
        // the integer code; the first one present decides.
        val bodyPark = hvSignals["shift_position_body_park"]
            ?.value?.roundToInt()
        if (bodyPark != null) {
            return ShiftPosition.fromBodySignals(
                parkValue = bodyPark,
                gearValue = hvSignals["shift_position_body_gear"]?.value?.roundToInt(),
            )
        }
        val lever = hvSignals["shift_position"]?.value?.roundToInt()
        if (lever != null) {
            return ShiftPosition.fromSignals(
                leverValue = lever,
                sequentialGear = hvSignals["sequential_gear"]?.value?.roundToInt(),
                hasSequentialGears = hasSequentialGears,
            )
        }
        // Fallback se né body_park né lever sono disponibili.
        val pid2197 = hvSignals["shift_position_int"]
            ?.value?.roundToInt()
            ?: hvSignals["shift_position_int2"]?.value?.roundToInt()
        if (pid2197 != null) {
            return ShiftPosition.fromIntCode(pid2197)
        }
        return null
    }

    /**
     * Zero della pressione freno a riposo: se impostato manualmente usa quello salvato;
     * altrimenti, quando il segnale body_park è presente, aggiorna il tracker e salva
     * lo zero rilevato se si discosta di almeno 0,05 bar da quello salvato.
     */
    private fun brakeRestZeroBar(
        rawBrakePressure: Double,
        hvSignals: Map<String, PidSignalReading>,
    ): Double {
        val prefs = displayPreferences
        val zero = prefs.brakeRestZero
        return when {
            // A manually set zero always wins; the tracker is never consulted in that case.
            zero.manual -> zero.bar.toDouble()
            else -> {
                // Without the body park signal there is no reliable park state, so the stored zero
                // is used and the tracker is not fed.
                val parkPosition = hvSignals["shift_position_body_park"]
                    ?.value
                    ?.roundToInt()
                    ?: return zero.bar.toDouble()
                // Bit 0x0080 of the body park signal clear means park is engaged; the tracker only
                // learns a rest zero from samples taken while in park.
                val shiftParkActive = (parkPosition and 0x0080) == 0
                val deteectedZero = brakeRestZeroTracker.onSample(rawBrakePressure, shiftParkActive)
                if (deteectedZero == null) {
                    zero.bar.toDouble()
                } else {
                    // Saves only when the detected zero moves at least 0.05 bar from the stored
                    // one, so small jitter never rewrites preferences on every sample; the
                    // detected value is still returned either way.
                    if (abs(deteectedZero - zero.bar.toDouble()) >= 0.05) {
                        prefs.brakeRestZero = BrakeRestZero(deteectedZero.toFloat(), manual = false)
                    }
                    deteectedZero
                }
            }
        }
    }

    private fun firstSignalValue(
        signals: Map<String, PidSignalReading>,
        ids: List<String>,
    ): Double? = ids.firstNotNullOfOrNull { id -> signals[id]?.value }

    /**
     * Potenza DC del battery pack (kW), da voltage(V) × current(A)/1000.
     */
    private fun batteryPowerKw(signals: Map<String, PidSignalReading>): Double? {
        // Returns null if either voltage or current is unavailable, rather than guessing a value.
        val voltageV = firstSignalValue(signals, BATTERY_VOLTAGE_SIGNAL_IDS) ?: return null
        val currentA = firstSignalValue(signals, BATTERY_CURRENT_SIGNAL_IDS) ?: return null
        // Example: 200 V × -50 A / 1000 = -10 kW; the sign follows the current's sign.
        return voltageV * currentA / 1000.0
    }

    private suspend fun logFreshSamples(
        timestampMs: Long,
        responses: Map<String, ObdResponse>,
        freshCommands: Set<String>,
    ) {
        // Nothing is logged unless a session is active; the id is read once so a session ending
        // mid-call still writes to the session captured here.
        val sessionId = activeSessionId ?: return
        if (freshCommands.isEmpty()) return
        val entries = freshCommands.mapNotNull { command ->
            val response = responses[command] ?: return@mapNotNull null
            // le risposte ottenute senza trasporto connesso non vengono registrate
            if (response is ObdResponse.Error && response.message == "trasporto non connesso") {
                return@mapNotNull null
            }
            LogEntry(
                timestampMs = timestampMs,
                command = command,
                rawResponse = ObdResponseCodec.encode(response),
            )
        }
        // Skips the repository call when every fresh command was missing or filtered out.
        if (entries.isEmpty()) return
        tripLogRepository.appendSamples(sessionId, entries)
    }

    private fun buildDiagnostics(
        transport: ObdTransport,
        scheduler: PollingScheduler,
    ): VehicleDiagnostics {
        val schedulerDiagnostics = scheduler.diagnostics.value
        // Firmware and device description are only available for a Bluetooth transport; other
        // transports leave them null.
        val bluetooth = transport as? BluetoothTransport
        return VehicleDiagnostics(
            transportType = transportFactory.selectedTransportType,
            firmwareVersion = bluetooth?.firmwareVersion?.value,
            deviceDescription = bluetooth?.deviceDescription?.value,
            stPathActive = schedulerDiagnostics.stPathActive,
            targetHz = schedulerDiagnostics.targetHz,
            measuredHz = schedulerDiagnostics.measuredHz,
            isDegraded = schedulerDiagnostics.isDegraded,
            quarantinedCommands = schedulerDiagnostics.quarantinedCommands,
        )
    }

    private fun <T> decode(
        responses: Map<String, ObdResponse>,
        command: String,
        decoder: (String) -> T?,
    ): T? {
        // Errors and Ok responses without a raw payload both yield null, and the decoder may also
        // return null.
        val ok = responses[command] as? ObdResponse.Ok ?: return null
        val raw = ok.raw ?: return null
        return decoder(raw)
    }

    private fun dynamicPollTargets(
        definitions: PidDefinitionFile,
    ): List<PollTarget> = definitions.requests.map { definition ->
        PollTarget(
            command = definition.command,
            priority = when (definition.priority) {
                PidPriority.FAST -> PollPriority.FAST
                PidPriority.HIGH -> PollPriority.HIGH
                PidPriority.MEDIUM -> PollPriority.MEDIUM
                PidPriority.LOW -> PollPriority.LOW
            },
            ecuId = definition.ecu,
            responseId = definition.responseId,
            expectedFrames = definition.expectedFrames,
            responseKey = definitions.responseKey(definition),
        )
    }

    private companion object {
        val SOC_SIGNAL_IDS = listOf("hv_soc", "hv_soc_std", "hv_soc_7d2")
        val BATTERY_VOLTAGE_SIGNAL_IDS = listOf("hv_battery_voltage", "hv_voltage_std")
        val BATTERY_CURRENT_SIGNAL_IDS = listOf("hv_battery_current")
        val INVERTER_TEMP_SIGNAL_IDS = listOf("inverter_coolant_temp_c")
        val MG_SPEED_SIGNAL_IDS = listOf("mg_speed_rpm")
        val MG_TORQUE_SIGNAL_IDS = listOf("mg_torque_nm")
        val BRAKE_PRESSURE_SIGNAL_IDS = BrakeRestZeroTracker.PRESSURE_SIGNAL_IDS

        // Target di polling con ECU, risposta e numero di frame predefiniti.
        private fun engine(command: String, priority: PollPriority) = PollTarget(command, priority)
    }
}
