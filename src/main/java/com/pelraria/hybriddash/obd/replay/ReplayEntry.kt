package com.pelraria.hybriddash.obd.replay

/**
 * Una riga del log di una sessione registrata: quando è stata ricevuta la risposta (in ms), quale
 * comando è stato inviato e la risposta grezza del bridge (es. `41 0C 1A F8`).
 */
data class ReplayEntry(
    val timestampMillis: Long,
    val command: String,
    val response: String,
)
