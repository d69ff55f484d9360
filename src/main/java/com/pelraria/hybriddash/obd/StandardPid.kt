/*
 * Decodes standard OBD-II mode 01 sensor replies and the mode 09 VIN reply from raw adapter text.
 * Every sensor decoder goes through parseDataBytes, which reassembles the ISO-TP frames, checks
 * the positive-response byte 0x41 and the echoed PID byte, and returns only the data bytes. The
 * decoder then applies its own scaling. A failed check yields null rather than a value. Ambient
 * temperature is the one reading that tries the hybrid header before the engine header, and the
 * VIN does its own 0x49/0x02 check without parseDataBytes.
 */
package com.pelraria.hybriddash.obd

object StandardPid {

    const val DEFAULT_ENGINE_RESPONSE_HEADER = "7E8"
    const val HYBRID_RESPONSE_HEADER = "7EA"

    const val ENGINE_LOAD = "0104"
    const val ENGINE_RPM = "010C"
    const val VEHICLE_SPEED = "010D"
    const val COOLANT_TEMP = "0105"
    const val MAF_RATE = "0110"
    const val TIMING_ADVANCE = "010E"
    const val INTAKE_AIR_TEMP = "010F"
    const val THROTTLE_POSITION = "0111"
    const val CONTROL_MODULE_VOLTAGE = "0142"
    const val AMBIENT_AIR_TEMP = "0146"
    const val ACCELERATOR_PEDAL_POSITION_D = "0149"
    const val OIL_TEMP = "015C"
    const val CATALYST_TEMP_B1S1 = "013C"
    const val VIN_REQUEST = "0902"

    /**
     * Tenta prima l'header preferito, poi qualsiasi header; verifica la risposta positiva
     * al mode 01 (0x41) e il byte del PID, e ritorna i byte di dati che seguono.
     */
    fun parseDataBytes(raw: String, pid: String, preferredHeader: String? = DEFAULT_ENGINE_RESPONSE_HEADER): List<Int>? {
        // A null preferredHeader skips straight to the header-less assembly, as does a preferred
        // attempt that is not Complete.
        val assembled = preferredHeader?.let {
            when (val attempt = IsoTpFrameAssembler.assemble(raw, it)) {
                is FrameAssemblyResult.Complete -> attempt
                else -> null
            }
        } ?: when (val fallback = IsoTpFrameAssembler.assemble(raw)) {
            is FrameAssemblyResult.Complete -> fallback
            else -> null
        } ?: return null

        val bytes = assembled.dataBytes
        // At least the mode byte and the PID byte are needed before either can be compared.
        if (bytes.size < 2) return null

        // Stripping the mode prefix leaves the PID byte, e.g. "010C" gives "0C", which is 12. A
        // non-hex pid string returns null.
        val requestPidByte = pid.removePrefix("01").toIntOrNull(16) ?: return null
        if (bytes[0] != 0x41) return null
        if (bytes[1] != requestPidByte) return null

        val payload = bytes.drop(2)
        // An echo with no data bytes is treated as no answer, so callers never see an empty list.
        return payload.ifEmpty { null }
    }

    fun decodeEngineLoadPercent(raw: String): Int? {
        val payload = parseDataBytes(raw, ENGINE_LOAD) ?: return null
        // Integer division truncates, e.g. 0x80 = 128 gives 12800 / 255 = 50.
        return payload.firstOrNull()?.let { it * 100 / 255 }
    }

    fun decodeRpm(raw: String): Int? {
        val payload = parseDataBytes(raw, ENGINE_RPM) ?: return null
        if (payload.size < 2) return null
        // The value is two bytes big-endian in quarter-rpm units, e.g. 0x1A 0xF8 gives 6904 / 4 =
        // 1726.
        return ((payload[0] shl 8) + payload[1]) / 4
    }

    fun decodeSpeedKmh(raw: String): Int? {
        val payload = parseDataBytes(raw, VEHICLE_SPEED) ?: return null
        return payload.firstOrNull()
    }

    fun decodeCoolantTempC(raw: String): Int? {
        val payload = parseDataBytes(raw, COOLANT_TEMP) ?: return null
        return payload.firstOrNull()?.minus(40)
    }

    fun decodeMafGramsPerSec(raw: String): Double? {
        val payload = parseDataBytes(raw, MAF_RATE) ?: return null
        if (payload.size < 2) return null
        val rawValue = (payload[0] shl 8) + payload[1]
        return rawValue / 100.0
    }

    fun decodeTimingAdvanceDegrees(raw: String): Double? {
        val payload = parseDataBytes(raw, TIMING_ADVANCE) ?: return null
        // Half-degree steps offset by 64, e.g. 0x90 = 144 gives 72.0 - 64.0 = 8.0.
        return payload.firstOrNull()?.let { (it / 2.0) - 64.0 }
    }

    fun decodeIntakeAirTempC(raw: String): Int? {
        val payload = parseDataBytes(raw, INTAKE_AIR_TEMP) ?: return null
        return payload.firstOrNull()?.minus(40)
    }

    fun decodeThrottlePositionPercent(raw: String): Int? {
        val payload = parseDataBytes(raw, THROTTLE_POSITION) ?: return null
        return payload.firstOrNull()?.let { it * 100 / 255 }
    }

    fun decodeControlModuleVoltage(raw: String): Double? {
        val payload = parseDataBytes(raw, CONTROL_MODULE_VOLTAGE) ?: return null
        if (payload.size < 2) return null
        val rawValue = (payload[0] shl 8) + payload[1]
        return rawValue / 1000.0
    }

    fun decodeAmbientAirTempC(raw: String): Int? {
        // This first assembly only decides whether the hybrid header answered at all.
        // parseDataBytes then assembles the same text again.
        val hybridResponse = IsoTpFrameAssembler.assemble(raw, HYBRID_RESPONSE_HEADER)
        val hybridPayload = if (hybridResponse is FrameAssemblyResult.Complete) {
            parseDataBytes(raw, AMBIENT_AIR_TEMP, preferredHeader = HYBRID_RESPONSE_HEADER)
        } else {
            null
        }

        // Il valore dall'header ibrido vale solo se positivo, altrimenti si ricade sull'header standard
        val chosenRawValue = hybridPayload?.firstOrNull()?.takeIf { it > 0 }
            ?: parseDataBytes(raw, AMBIENT_AIR_TEMP)?.firstOrNull()

        // A hybrid reading of 0 falls through to the engine header. If neither header yields a
        // byte, the result is null.
        return chosenRawValue?.minus(40)
    }

    fun decodeAcceleratorPedalPositionPercent(raw: String): Int? {
        val payload = parseDataBytes(raw, ACCELERATOR_PEDAL_POSITION_D) ?: return null
        return payload.firstOrNull()?.let { it * 100 / 255 }
    }

    fun decodeOilTempC(raw: String): Int? {
        val payload = parseDataBytes(raw, OIL_TEMP) ?: return null
        return payload.firstOrNull()?.minus(40)
    }

    fun decodeCatalystTempC(raw: String): Double? {
        val payload = parseDataBytes(raw, CATALYST_TEMP_B1S1) ?: return null
        if (payload.size < 2) return null
        val rawValue = (payload[0] shl 8) + payload[1]
        // Tenths of a degree offset by 40, e.g. 0x0F 0xA0 = 4000 gives 400.0 - 40.0 = 360.0.
        return (rawValue / 10.0) - 40.0
    }

    fun decodeVin(raw: String): String? {
        // No header is preferred here, so any complete assembly is accepted.
        val assembled = IsoTpFrameAssembler.assemble(raw) as? FrameAssemblyResult.Complete ?: return null
        val bytes = assembled.dataBytes
        if (bytes.size < 4) return null
        // Risposta positiva al mode 09 (0x49), PID 02
        if (bytes[0] != 0x49) return null
        if (bytes[1] != 0x02) return null

        // The mode byte, the PID byte and the byte after them are skipped. Each remaining byte
        // becomes one character by its code.
        val vinBytes = bytes.drop(3)
        val vin = vinBytes.map { it.toChar() }.joinToString(separator = "")
        // Anything other than exactly 17 characters is rejected as null.
        return vin.takeIf { it.length == 17 }
    }
}
