/*
 * Gives an OBD transport that can never talk to a vehicle. Its connection state starts
 * Disconnected, and disconnect returns it there. Every command fails with the fixed reason,
 * whether or not connect was called.
 */
package com.pelraria.hybriddash.obd.unavailable

import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UnavailableTransport(
    private val reason: String,
) : ObdTransport {
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    /**
     * Never reports Connected; after each connect call, collectors of connectionState see an Error
     * carrying the same reason.
     */
    override suspend fun connect() { _connectionState.value = ConnectionState.Error(reason) }
    override suspend fun disconnect() { _connectionState.value = ConnectionState.Disconnected }
    override suspend fun sendCommand(command: String): ObdResponse = ObdResponse.Error(reason)
}
