/*
 * Contract for a link to an adapter: connect, send commands, disconnect, with state observable as
 * a StateFlow.
 */
package com.pelraria.hybriddash.obd

import kotlinx.coroutines.flow.StateFlow

interface ObdTransport {
    val connectionState: StateFlow<ConnectionState>
    /**
     * Defaults to 0 unless an implementation overrides it.
     */
    val initializationCount: Int
        get() = 0

    suspend fun connect()
    suspend fun disconnect()
    suspend fun sendCommand(command: String): ObdResponse
}
