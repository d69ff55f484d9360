package com.pelraria.hybriddash.core.license

/** Observable license details. */
data class ProLicenseInfo(
    val maskedKey: String?,
    val activatedVehicles: Int,
    val currentVehicleActivated: Boolean,
    /** Source of the current vehicle's fingerprint; null when unknown. */
    val currentVehicleSource: VehicleFingerprint.Source?,
    /** Trial logs left; null when unknown. */
    val trialRemaining: Int? = null,
    /** Whether the trial is ready. */
    val trialReady: Boolean = false,
    /** Whether full access is currently allowed. */
    val accessAllowed: Boolean = false,
    val purchased: Boolean = false,
    val trialNeedsInternet: Boolean = false,
    val trialDenied: Boolean = false
)
