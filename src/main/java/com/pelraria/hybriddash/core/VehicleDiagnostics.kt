/*
 * Holds one immutable snapshot of the vehicle link's health, pairing target against measured
 * polling rate alongside errors and VIN recognition.
 */
package com.pelraria.hybriddash.core

data class VehicleDiagnostics(
    val transportType: TransportType,
    val firmwareVersion: String? = null,
    val deviceDescription: String? = null,
    val stSupported: Boolean = false,
    val targetPollingHz: Int? = null,
    val measuredPollingHz: Double? = null,
    val pollingDegraded: Boolean = false,
    val quarantinedCommands: Set<String> = emptySet(),
    val pollingError: String? = null,
    val lastVinPrefix: String? = null,
    val lastVinRecognizedModel: VehicleModel? = null,
) {
    companion object {
        /**
         * Uses the synthetic transport and leaves every other field at its default, meaning nulls,
         * false and an empty set.
         */
        val EMPTY = VehicleDiagnostics(transportType = TransportType.SYNTHETIC)
    }
}
