/*
 * Serializable description of one request: target, reply id, expected frames, priority and the
 * signals read from the reply.
 */
package com.pelraria.hybriddash.pids

import kotlinx.serialization.Serializable

@Serializable
data class PidRequestDefinition(
    val id: String,
    val ecu: String,
    val responseId: String,
    val service: String,
    val pid: String,
    val expectedFrames: Int,
    val priority: PidPriority,
    val signals: List<PidSignalDefinition> = emptyList(),
    val showWhenUnavailable: Boolean = false,
) {
    /**
     * No separator is added, so service "22" and pid "F190" give "22F190".
     */
    val command: String get() = "${service}${pid}"
}
