package com.pelraria.hybriddash.license

/** Esito di una chiamata all'API licenze: o una risposta parsata o un errore di rete. */
sealed interface LicenseApiResult {
    /**
     * @property success Esito dell'operazione.
     * @property error   Messaggio d'errore, se presente.
     * @property licenseStatus Lo stato della chiave.
     * @property instanceId  Id dell'istanza attivata, o null se assente.
     * @property storeId / @property productId Store e prodotto a cui appartiene la chiave.
     */
    data class Response(
        val success: Boolean,
        val error: String?,
        val licenseStatus: String?,
        val instanceId: String?,
        val storeId: Int?,
        val productId: Int?,
    ) : LicenseApiResult

    /** Errore di I/O, HTTP code senza body o body illeggibile. */
    data class NetworkError(val cause: String) : LicenseApiResult
}
