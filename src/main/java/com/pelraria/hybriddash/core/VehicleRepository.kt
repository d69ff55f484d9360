package com.pelraria.hybriddash.core

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface VehicleRepository {
    val snapshot: StateFlow<VehicleSnapshot>
    val diagnostics: StateFlow<VehicleDiagnostics>
    /**
     * Shared rather than state flow, so each trip end is a separate event.
     */
    val tripEnded: SharedFlow<Long>

    suspend fun start()

    suspend fun stop()

    // Full stop-and-start cycle.
    suspend fun restart() {
        stop()
        start()
    }

    // Called when the car disconnects; no-op by default.
    suspend fun onCarDisconnected() {}

    // Notifies the repository that a car discovery session has started/stopped.
    fun beginDiscoverySession(): DiscoverySession?
    /**
     * Pairs with beginDiscoverySession and takes no session argument, so at most one discovery
     * session is tracked.
     */
    fun endDiscoverySession()

    // Optional access gate; ignored by default.
    fun setAccessAllowedGate(gate: () -> Boolean) {}

    // Ends the given driving session on user request; no-op by default.
    suspend fun endSessionManually(sessionId: Long) {}
}
