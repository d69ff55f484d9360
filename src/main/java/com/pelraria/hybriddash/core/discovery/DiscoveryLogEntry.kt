package com.pelraria.hybriddash.core.discovery

// Una riga del log di discovery. Puro dato, nessun Android.
//
// `rawResponseHex` è la campionatura dall'adattatore, newline inclusi
// quando l'adattatore li emette.
data class DiscoveryLogEntry(
    val timestampMillis: Long,
    val rawResponseHex: String,
    val speedKmh: Int?,
    val engineRpm: Int?,
    val marker: Boolean,
)
