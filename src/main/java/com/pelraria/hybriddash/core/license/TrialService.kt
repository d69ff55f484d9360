package com.pelraria.hybriddash.core.license

interface TrialService {
    /** Returns the issued token, or null when none is issued. */
    suspend fun issue(product: String, vehicle: String, installation: String, legacyUsed: Int): String?
    /** Sends the used tickets and returns the used tickets known to the server. */
    suspend fun sync(token: String, used: Set<String>): Set<String>
}
