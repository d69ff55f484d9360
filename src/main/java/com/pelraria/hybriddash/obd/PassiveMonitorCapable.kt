/*
 * Optional capability to listen for a set duration, passing each received line to onFrame with its
 * timestamp.
 */
package com.pelraria.hybriddash.obd

interface PassiveMonitorCapable {
    suspend fun passiveMonitor(
        durationMillis: Long,
        receiveFilterId: String? = null,
        onFrame: (timestampMillis: Long, line: String) -> Unit
    )
}
