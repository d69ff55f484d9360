package com.pelraria.hybriddash.obd

/**
 * Esito della fase di inizializzazione dell'ELM327.
 *
 * @property stSupported l'adattatore risponde ai comandi estesi `ST*`.
 * @property firmwareVersion stringa di versione del firmware, se disponibile.
 * @property deviceDescription descrizione del dispositivo, se disponibile.
 */
data class ObdInitResult(
    val stSupported: Boolean,
    val firmwareVersion: String?,
    val deviceDescription: String?,
)
