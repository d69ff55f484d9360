package com.pelraria.hybriddash.pids

import kotlinx.serialization.Serializable

@Serializable
data class PidDefinitionFile(
    val vehicle: String,
    val schemaVersion: Int,
    val requests: List<PidRequestDefinition> = emptyList(),
    val revision: Int = 0,
) {
    // Prefixes the key with the ECU when another request sends the same command to a different ECU.
    fun responseKey(request: PidRequestDefinition): String =
        if (requests.any { it.command == request.command && it.ecu != request.ecu }) {
            "${request.ecu}:${request.command}"
        } else {
            // A command sent to only one ECU uses the bare command as its key. Same-ECU duplicates
            // share that key.
            request.command
        }
}
