package com.pelraria.hybriddash.obd

/** Risposta dell'adattatore a una richiesta. */
sealed interface ObdResponse {
    /** Testo grezzo della risposta. */
    data class Ok(val raw: String) : ObdResponse

    /**
     * Object cases carry no text, so callers match them by type.
     */
    data object NoData : ObdResponse

    data object Timeout : ObdResponse

    data class Error(val message: String) : ObdResponse
}
