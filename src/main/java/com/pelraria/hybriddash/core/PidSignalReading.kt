package com.pelraria.hybriddash.core

// Segnale PID letto, pronto per la schermata dati; `value` è null quando
// non c'è un valore.
data class PidSignalReading(
    val label: String,
    val unit: String,
    val value: Double?,
    val verified: Boolean,
    val outOfRange: Boolean,
    val decimals: Int = 1,
    // Pannello di appartenenza; null = nessuno.
    val group: String? = null,
    // Sezione interna al pannello; null = nessuna.
    val section: String? = null,
)
