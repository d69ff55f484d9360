/*
 * Gives discovery code raw access to the OBD transport, holding the repository's bus mutex for
 * each command or passive monitoring run so it cannot interleave with other users of that mutex.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.PassiveMonitorCapable
import kotlinx.coroutines.sync.withLock

class ObdDiscoverySession(
    private val repository: DefaultVehicleRepository,
    private val transport: ObdTransport,
) : DiscoverySession {

    override suspend fun sendRaw(command: String): ObdResponse =
        repository.busMutex.withLock {
            transport.sendCommand(command)
        }

    override suspend fun passiveMonitor(
        durationMillis: Long,
        receiveFilterId: String?,
        onFrame: (timestampMs: Long, line: String) -> Unit,
    ): Boolean {
        // A transport that is not PassiveMonitorCapable gets false back without the lock being
        // taken or any frames being read.
        val monitor = transport as? PassiveMonitorCapable
            ?: return false
        repository.busMutex.withLock {
            monitor.passiveMonitor(durationMillis, receiveFilterId, onFrame)
        }
        return true
    }
}
