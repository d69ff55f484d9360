package com.pelraria.hybriddash.license

/** Persistenza minima dei dati licenza. */
interface LicenseStorage {
    var licenseKey: String?
    /**
     * Epoch milliseconds of the last validation.
     */
    var lastValidatedMillis: Long
    var activations: Map<String, String>
}
