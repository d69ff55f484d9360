package com.pelraria.hybriddash.obd

/**
 * Inizializzazione dell'ELM327 fallita: il comando [command] della sequenza
 * non e' stato accettato e ha restituito [response].
 */
class ObdInitializationException(
    val command: String,
    val response: ObdResponse,
) : Exception("Inizializzazione fallita al comando '$command': $response")
