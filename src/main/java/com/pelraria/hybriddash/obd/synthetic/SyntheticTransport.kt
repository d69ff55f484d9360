/*
 * Simulates an OBD adapter without hardware, answering each command with ISO-TP frames built from
 * a seeded driving-cycle simulator sampled at the seconds elapsed since connect.
 * sendCommandInternal handles the routing: STPX requests go straight to a header, ATSH stores a
 * header, and known standard PIDs and identification commands get fixed encoders. Anything else is
 * treated as a payload for the last ATSH header. Commands are rejected until connect() has moved
 * the state flow to Connected.
 */
package com.pelraria.hybriddash.obd.synthetic

import com.pelraria.hybriddash.obd.BaseObdTransport
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.IsoTpFrameEncoder
import com.pelraria.hybriddash.obd.ObdCommandWhitelist
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.StandardPid
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Transport **simulato**: risponde ai comandi OBD con dati derivati da un
 * [DrivingCycleSimulator], senza hardware collegato.
 *
 * Implementa il contratto di [BaseObdTransport], quindi il livello sopra lo
 * usa come un trasporto reale.
 *
 * Cosa simula:
 *  - un comando **STPX** (header + payload) -> instradato come richiesta verso
 *    quell'header, es. SoC HV (`747` / `227A76`) con risposta frame ISO-TP `74F`;
 *  - i **PID OBD2 standard** (0104, 0105, 010C, 010D, 010E, 010F, 0110, 0111,
 *    013C, 0142, 0146, 0149, 015C) -> risposte frame `7E8`;
 *  - `ATZ`/`ATRV`/`STDI` di identificazione, e `OK` generico per i comandi di
 *    setup (`AT...`, `ST...`);
 *  - Comfort CAN **inibito**: `ATSH 750` + payload whitelistato -> `NoData`.
 *
 * Nessun rumore/errore automatico: il seed alimenta il simulatore di guida e
 * il tempo simulato dipende dal clock passato al costruttore.
 */
class SyntheticTransport(
    seed: Long = DEFAULT_SEED,
    private val clock: () -> Long = System::currentTimeMillis,
) : BaseObdTransport() {

    /**
     * Seeded at construction, so every instance built with the same seed gives the same state for
     * the same elapsed time.
     */
    private val simulator = DrivingCycleSimulator(seed)

    private val mutableConnectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()

    // Header impostato con ATSH: i comandi non riconosciuti vengono instradati
    // verso questa destinazione.
    private var currentConfiguredHeader: String? = null
    /**
     * Stays 0 until connect(), so a snapshot taken before connecting samples the simulator at the
     * full clock value in seconds.
     */
    private var connectedAtMillis: Long = 0L

    /**
     * The timestamp is recorded after the delay and before Connected is published, so simulated
     * time starts at zero the moment commands are first accepted.
     */
    override suspend fun connect() {
        mutableConnectionState.value = ConnectionState.Connecting
        delay(CONNECT_DELAY_MILLIS)
        connectedAtMillis = clock()
        mutableConnectionState.value = ConnectionState.Connected
    }

    /**
     * Neither connectedAtMillis nor the ATSH header is cleared, so a reconnect restarts time but
     * keeps the old header.
     */
    override suspend fun disconnect() {
        mutableConnectionState.value = ConnectionState.Disconnected
    }

    /** Istantanea dello stato simulato corrente (utile a scenari e test). */
    fun currentSimulatedState(): SyntheticVehicleState =
        simulator.stateAt((clock() - connectedAtMillis) / 1000.0)

    /**
     * The order matters: STPX is parsed first, then ATSH, then exact matches. Only an unmatched
     * command falls through to header routing, so a standard PID is never sent to the ATSH header.
     */
    override suspend fun sendCommandInternal(command: String): ObdResponse {
        if (mutableConnectionState.value != ConnectionState.Connected) {
            return ObdResponse.Error("trasporto non connesso")
        }
        val state = currentSimulatedState()
        // Input is normalised so that " 010c " matches StandardPid.ENGINE_RPM, assuming those
        // constants are uppercase.
        val upper = command.trim().uppercase()

        // "STPX H:747, D:227A76, R:1" gives header 747 and payload 227A76. The R value is required
        // by the regex but ignored.
        stpxRegex.matchEntire(upper)?.let { match ->
            val header = match.groupValues[1]
            val payload = match.groupValues[2]
            return respondToHvRequest(header, payload, state)
        }

        when {
            upper.startsWith("ATSH ") -> {
                // "ATSH 7E2" stores "7E2" until the next ATSH, and it also steers the later
                // fallback routing.
                currentConfiguredHeader = upper.removePrefix("ATSH ").trim()
                return ObdResponse.Ok("OK")
            }

            upper == "ATZ" -> return ObdResponse.Ok("SYNTHETIC v1.0")
            upper == StandardPid.ENGINE_LOAD -> return respondEngineLoad(state.engineLoadPercent)
            upper == StandardPid.COOLANT_TEMP -> return respondCoolant(state.coolantTempC)
            upper == StandardPid.ENGINE_RPM -> return respondRpm(state.engineRpm)
            upper == StandardPid.VEHICLE_SPEED -> return respondSpeed(state.speedKmh)
            upper == StandardPid.TIMING_ADVANCE -> return respondTimingAdvance(state.timingAdvanceDegrees)
            upper == StandardPid.INTAKE_AIR_TEMP -> return respondIntakeAirTemp(state.intakeAirTempC)
            upper == StandardPid.MAF_RATE -> return respondMaf(state.mafGramsPerSec)
            upper == StandardPid.THROTTLE_POSITION -> return respondThrottlePosition(state.throttlePositionPercent)
            upper == StandardPid.CATALYST_TEMP_B1S1 -> return respondCatalystTemp(state.catalystTempC)
            upper == StandardPid.CONTROL_MODULE_VOLTAGE -> return respondControlModuleVoltage(state.controlModuleVoltage)
            upper == StandardPid.AMBIENT_AIR_TEMP -> return respondAmbientAirTemp(state.ambientTempC)
            upper == StandardPid.ACCELERATOR_PEDAL_POSITION_D -> return respondAcceleratorPedalPosition(state.acceleratorPedalPositionPercent)
            upper == StandardPid.OIL_TEMP -> return respondOilTemp(state.oilTempC)
            upper == "ATRV" -> return ObdResponse.Ok("12.6V")
            upper == "STDI" -> return ObdResponse.Ok("vLinker FD (synthetic)")
        }

        // With no ATSH sent yet, the header is null, so only the setup-command check can still
        // answer OK.
        return respondToHvRequest(currentConfiguredHeader, upper, state)
    }

    // ---- Routing delle richieste per header ----

    private fun respondToHvRequest(
        header: String?,
        data: String,
        state: SyntheticVehicleState,
    ): ObdResponse {
        return when {
            header == HV_SOC_UDS_ECU && data == HV_SOC_UDS_COMMAND -> respondHvSocUds(state)

            // Whitelisted payloads sent to 750 are answered NoData, as if that ECU were silent.
            header == "750" && data in ObdCommandWhitelist.allowedComfortPayloads -> ObdResponse.NoData

            header == "7B0" && data == "221004" -> {
                // The last payload byte is 0x32 while the friction brake is active and 0x0A
                // otherwise.
                val pedalPos = if (state.frictionBrakeActive) 0x32 else 0x0A
                ObdResponse.Ok(
                    IsoTpFrameEncoder.encode(
                        header = "7B8",
                        payload = listOf(0x62, 0x10, 0x04, pedalPos),
                    ),
                )
            }

            header == "7E2" && data == "2185" -> {
                // The third payload byte is 0x10 above 0.5 km/h and 0x80 at standstill.
                val airbAwake = if (state.speedKmh > 0.5) 0x10 else 0x80
                ObdResponse.Ok(
                    IsoTpFrameEncoder.encode(
                        header = StandardPid.HYBRID_RESPONSE_HEADER,
                        payload = listOf(0x61, 0x85, airbAwake, 0x00),
                    ),
                )
            }

            // This is checked after the header-specific cases, so an AT/ST command that is not
            // recognised still gets OK under any header.
            looksLikeSetupCommand(data) -> ObdResponse.Ok("OK")

            else -> ObdResponse.NoData
        }
    }

    private fun looksLikeSetupCommand(upper: String): Boolean =
        upper.startsWith("AT") || upper.startsWith("ST")

    private fun respondHvSocUds(state: SyntheticVehicleState): ObdResponse {
        // Dividing by the scale is about ×2.55, so 100 % gives 255. Results are clamped to one
        // byte.
        val raw = (state.socPercent / HV_SOC_SCALE).roundToInt().coerceIn(0, 255)
        return ObdResponse.Ok(
            IsoTpFrameEncoder.encode(
                header = HV_SOC_UDS_RESPONSE_ID,
                payload = listOf(0x62, 0x7A, 0x76, raw),
            ),
        )
    }

    /**
     * Integer division truncates: 50 % gives 50*255/100 = 127.
     */
    private fun respondEngineLoad(loadPercent: Int): ObdResponse =
        okFrame(pid = 0x04, (loadPercent * 255 / 100).coerceIn(0, 255))

    private fun respondRpm(rpm: Int): ObdResponse {
        // The value is scaled by 4 and split into two bytes: 800 rpm gives 3200, sent as 12 and
        // 128.
        val coerced = (rpm * 4).coerceIn(0, 0xFFFF)
        return okFrame(pid = 0x0C, coerced / 256, coerced % 256)
    }

    private fun respondSpeed(speedKmh: Double): ObdResponse =
        okFrame(pid = 0x0D, speedKmh.roundToInt().coerceIn(0, 255))

    private fun respondCoolant(tempC: Int): ObdResponse =
        okFrame(pid = 0x05, (tempC + 40).coerceIn(0, 255))

    private fun respondMaf(mafGramsPerSec: Double): ObdResponse {
        // The value is scaled by 100 into two bytes: 2.5 g/s gives 250, sent as 0 and 250.
        val coerced = (mafGramsPerSec * 100.0).roundToInt().coerceIn(0, 0xFFFF)
        return okFrame(pid = 0x10, coerced / 256, coerced % 256)
    }

    /**
     * The value is offset by 64 and doubled: 10° gives 148. Values below -64° clamp to 0.
     */
    private fun respondTimingAdvance(degrees: Double): ObdResponse =
        okFrame(pid = 0x0E, ((degrees + 64.0) * 2.0).roundToInt().coerceIn(0, 255))

    private fun respondIntakeAirTemp(tempC: Int): ObdResponse =
        okFrame(pid = 0x0F, (tempC + 40).coerceIn(0, 255))

    private fun respondThrottlePosition(percent: Int): ObdResponse =
        okFrame(pid = 0x11, (percent * 255 / 100).coerceIn(0, 255))

    private fun respondControlModuleVoltage(volts: Double): ObdResponse {
        // The value is in millivolts: 14.2 V gives 14200, sent as 55 and 120.
        val coerced = (volts * 1000.0).roundToInt().coerceIn(0, 0xFFFF)
        return okFrame(pid = 0x42, coerced / 256, coerced % 256)
    }

    private fun respondAmbientAirTemp(tempC: Int): ObdResponse =
        okFrame(pid = 0x46, (tempC + 40).coerceIn(0, 255))

    private fun respondOilTemp(tempC: Int): ObdResponse =
        okFrame(pid = 0x5C, (tempC + 40).coerceIn(0, 255))

    private fun respondAcceleratorPedalPosition(percent: Int): ObdResponse =
        okFrame(pid = 0x49, (percent * 255 / 100).coerceIn(0, 255))

    private fun respondCatalystTemp(tempC: Double): ObdResponse {
        // The value is offset by 40 and scaled by 10: 400 °C gives 4400, sent as 17 and 48.
        val coerced = ((tempC + 40.0) * 10.0).roundToInt().coerceIn(0, 0xFFFF)
        return okFrame(pid = 0x3C, coerced / 256, coerced % 256)
    }

    /**
     * Builds the engine-header frame as 0x41, the PID, then the data bytes in order. Callers pass
     * one or two bytes, each already clamped to 0–255.
     */
    private fun okFrame(pid: Int, vararg data: Int): ObdResponse.Ok =
        ObdResponse.Ok(
            IsoTpFrameEncoder.encode(
                header = StandardPid.DEFAULT_ENGINE_RESPONSE_HEADER,
                payload = listOf(0x41, pid) + data.toList(),
            ),
        )

    companion object {
        const val DEFAULT_SEED = 20210421L
        private const val CONNECT_DELAY_MILLIS = 300L
        private const val HV_SOC_UDS_ECU = "747"
        private const val HV_SOC_UDS_COMMAND = "227A76"
        private const val HV_SOC_UDS_RESPONSE_ID = "74F"
        // Applied to the uppercased command and anchored at both ends, so extra text fails the
        // match and the command falls through to the other routes.
        private val stpxRegex = Regex("""^STPX H:([0-9A-F]+),\s*D:([0-9A-F]+),\s*R:\d+$""")

        private const val HV_SOC_SCALE = 0.39215686
    }
}
