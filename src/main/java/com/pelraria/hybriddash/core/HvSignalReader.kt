/*
 * Turns raw OBD responses into labelled signal readings. For each request in the definition file
 * it finds the response under the file's key and reassembles ISO-TP frames for the request's
 * response id. It then checks for a positive reply that echoes the service and PID, and passes the
 * remaining bytes to PidSignalDecoder for each signal. Each reading copies its label, unit,
 * decimals, group and section from the definition.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.FrameAssemblyResult
import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.pids.PidDefinitionFile
import com.pelraria.hybriddash.pids.PidSignalDecoder
import com.pelraria.hybriddash.pids.PidSignalDefinition
import com.pelraria.hybriddash.pids.SignalDecodeResult

object HvSignalReader {
    private const val NEGATIVE_RESPONSE_SERVICE_ID = 0x7F

    fun readAll(
        definitions: PidDefinitionFile,
        responses: Map<String, ObdResponse>
    ): Map<String, PidSignalReading> {
        // Entries are ordered by request, then by signal. A later write for the same signal id
        // replaces the value but keeps the entry's first position.
        val readings = LinkedHashMap<String, PidSignalReading>()

        definitions.requests.forEach { request ->
            if (request.showWhenUnavailable) {
                request.signals.forEach { signal ->
                    readings[signal.id] = reading(signal, null, signal.verified, false)
                }
            }

            val response = responses[definitions.responseKey(request)] as? ObdResponse.Ok ?: return@forEach
            val assembly = IsoTpFrameAssembler.assemble(response.raw, request.responseId)
            val payload = when (assembly) {
                is FrameAssemblyResult.Complete -> assembly.dataBytes
                is FrameAssemblyResult.Incomplete -> assembly.partialDataBytes
            }

            // An incomplete assembly still yields its partial bytes. An empty payload or a 0x7F
            // negative response leaves any placeholders unchanged.
            if (payload.isEmpty() || payload.first() == NEGATIVE_RESPONSE_SERVICE_ID) return@forEach
            // Positive response echoes the service id + 0x40 followed by the PID bytes.
            val expectedHeader = listOf(request.service.toInt(16) + 0x40) +
                request.pid.chunked(2).map { it.toInt(16) }
            // For service "01" and PID "0C" the expected header is [0x41, 0x0C]. Any mismatch
            // skips the request.
            if (payload.take(expectedHeader.size) != expectedHeader) return@forEach

            // This drops one service byte plus one byte per two hex PID characters, so a
            // two-character PID removes two bytes.
            val signalBytes = payload.drop((request.pid.length / 2) + 1)

            request.signals.forEach { signal ->
                readings[signal.id] = when (val decoded = PidSignalDecoder.decode(signal, signalBytes)) {
                    is SignalDecodeResult.Value ->
                        reading(signal, decoded.physicalValue, decoded.verified, false)

                    is SignalDecodeResult.OutOfRange ->
                        reading(signal, null, signal.verified, true)

                    SignalDecodeResult.InsufficientData ->
                        reading(signal, null, signal.verified, false)
                }
            }
        }

        return readings
    }

    private fun reading(
        signal: PidSignalDefinition,
        value: Double?,
        verified: Boolean,
        outOfRange: Boolean
    ): PidSignalReading = PidSignalReading(
        signal.label,
        signal.unit,
        value,
        verified,
        outOfRange,
        signal.decimals,
        signal.group,
        signal.section
    )
}
