package com.pelraria.hybriddash.core.license

import kotlinx.coroutines.flow.StateFlow

/** Observable Pro access gate. */
interface ProLicenseGate {
    /**
     * Current gate state; starts from whichever state the implementation supplies.
     */
    val state: StateFlow<ProLicenseState>

    /** Access is allowed only while the state is [ProLicenseState.Licensed]. */
    val accessAllowed: Boolean
        get() = state.value == ProLicenseState.Licensed

    /** A vehicle was identified. */
    fun onVehicleIdentified(fingerprint: VehicleFingerprint)

    /** The vehicle was disconnected. */
    fun onVehicleDisconnected()

    /** A logging trip ended. */
    fun onTripEnded() {}

    /** The app was locked automatically. */
    fun onAutomaticLock() = Unit

    /** Trip metrics sample (distance, speed). */
    fun onTripMetrics(distanceKm: Double, speedKmh: Int) {}
}
