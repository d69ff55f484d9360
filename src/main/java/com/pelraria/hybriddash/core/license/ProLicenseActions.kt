package com.pelraria.hybriddash.core.license

import kotlinx.coroutines.flow.StateFlow

/** License operations and observable license details. */
interface ProLicenseActions {
    /**
     * Current license details, observed by UI.
     */
    val info: StateFlow<ProLicenseInfo>
    /** Activates the given license key. */
    suspend fun activate(licenseKey: String): ActivationResult
    /** Releases the activation of the current vehicle. */
    suspend fun releaseCurrentVehicle(): Boolean
    /** Releases the stored vehicle's activation; by default the current vehicle's. */
    suspend fun releaseStoredVehicle(): Boolean = releaseCurrentVehicle()
    /** Retries initializing trial access; does nothing by default. */
    fun retryTrial() = Unit
}
