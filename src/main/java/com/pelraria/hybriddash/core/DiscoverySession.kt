/*
 * Contract for sending raw commands and optionally monitoring incoming frames.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.ObdResponse

interface DiscoverySession {
    suspend fun sendRaw(command: String): ObdResponse

    /**
     * The default body never calls onFrame and just returns false.
     */
    suspend fun passiveMonitor(
        durationMillis: Long,
        receiveFilterId: String? = null,
        onFrame: (timestampMs: Long, line: String) -> Unit
    ): Boolean = false
}
