/*
 * Turns discovery results into PID signal definitions and files them into a PID definition file.
 * buildSignal and buildDiscreteSignal create unverified signals. mergeSignal returns a new file
 * where that signal sits under the request matching its ECU, service and PID, and it adds a
 * request when none matches.
 */
package com.pelraria.hybriddash.core.discovery

import com.pelraria.hybriddash.pids.PidDefinitionFile
import com.pelraria.hybriddash.pids.PidPriority
import com.pelraria.hybriddash.pids.PidRequestDefinition
import com.pelraria.hybriddash.pids.PidSignalDefinition

object PidCandidateBuilder {
    /**
     * The byte offset, scale and offset come from the correlation candidate, while range, width
     * and signedness come from the caller; the result is always marked unverified.
     */
    fun buildSignal(
        candidate: CorrelationCandidate,
        id: String,
        label: String,
        unit: String,
        byteLength: Int = 1,
        signed: Boolean = false,
        min: Double,
        max: Double,
    ): PidSignalDefinition = PidSignalDefinition(
        id = id,
        label = label,
        unit = unit,
        byteOffset = candidate.byteOffset,
        byteLength = byteLength,
        signed = signed,
        scale = candidate.estimatedScale,
        offset = candidate.estimatedOffset,
        min = min,
        max = max,
        verified = false,
    )

    /**
     * Treats the value as a raw unsigned byte with scale 1 and offset 0, so its range is 0 to 255.
     */
    fun buildDiscreteSignal(
        byteOffset: Int,
        id: String,
        label: String,
    ): PidSignalDefinition = PidSignalDefinition(
        id = id,
        label = label,
        unit = "",
        byteOffset = byteOffset,
        byteLength = 1,
        signed = false,
        scale = 1.0,
        offset = 0.0,
        min = 0.0,
        max = 255.0,
        verified = false,
    )

    fun mergeSignal(
        current: PidDefinitionFile,
        ecu: String,
        responseId: String,
        service: String,
        pid: String,
        expectedFrames: Int,
        priority: PidPriority,
        newRequestId: String,
        signal: PidSignalDefinition,
    ): PidDefinitionFile {
        // Drop any existing signal with the same id; requests left without signals are removed
        val withoutSignal = current.copy(
            requests = current.requests.mapNotNull { request ->
                val filteredSignals = request.signals.filterNot { it.id == signal.id }
                // An unchanged size means this request never held the id, so it is kept as it is.
                if (filteredSignals.size == request.signals.size) {
                    request
                } else {
                    filteredSignals.takeIf { it.isNotEmpty() }?.let { request.copy(signals = it) }
                }
            },
        )
        // Matching ignores case, so "7e2" finds a request stored as "7E2"; responseId is not
        // compared.
        val targetIndex = withoutSignal.requests.indexOfFirst {
            it.ecu.equals(ecu, true) && it.service.equals(service, true) && it.pid.equals(pid, true)
        }
        val updatedRequests = if (targetIndex < 0) {
            // newRequestId is used only here, when no request matched.
            withoutSignal.requests + PidRequestDefinition(newRequestId, ecu, responseId, service, pid, expectedFrames, priority, listOf(signal))
        } else {
            withoutSignal.requests.toMutableList().also {
                val existing = it[targetIndex]
                it[targetIndex] = existing.copy(signals = existing.signals + signal)
            }
        }
        return withoutSignal.copy(requests = updatedRequests)
    }
}
