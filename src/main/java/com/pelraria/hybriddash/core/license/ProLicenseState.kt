/*
 * Gate state: not yet known, licensed, or needing activation for a specific vehicle fingerprint.
 */
package com.pelraria.hybriddash.core.license

sealed interface ProLicenseState {
    data object Unknown : ProLicenseState
    data object Licensed : ProLicenseState
    data class ActivationRequired(val fingerprint: VehicleFingerprint) : ProLicenseState
}
