package com.pelraria.hybriddash.license

/** API licenze: attivazione, validazione e disattivazione di una chiave. */
interface LicenseApi {
    suspend fun activate(licenseKey: String, instanceName: String): LicenseApiResult
    /**
     * instanceId is the id returned in an earlier activate Response.
     */
    suspend fun validate(licenseKey: String, instanceId: String): LicenseApiResult
    suspend fun deactivate(licenseKey: String, instanceId: String): LicenseApiResult
}
