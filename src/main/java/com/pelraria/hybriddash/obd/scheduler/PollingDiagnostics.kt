package com.pelraria.hybriddash.obd.scheduler

/**
 * Diagnostica di polling. Puro dominio: solo scalari e collezioni.
 *
 * @property targetHz frequenza di polling obiettivo.
 * @property measuredHz frequenza di polling misurata; null se non ancora disponibile.
 * @property mediumStretch stretch corrente per la fascia MEDIUM.
 * @property isDegraded true se il polling è in modalità degradata.
 * @property stPathActive true quando il path `ST` è attivo.
 * @property quarantinedCommands comandi attualmente in quarantena.
 * @property abandonedCommands comandi abbandonati.
 */
data class PollingDiagnostics(
    val targetHz: Int,
    val measuredHz: Double?,
    val mediumStretch: Int,
    val isDegraded: Boolean,
    val stPathActive: Boolean,
    val quarantinedCommands: Set<String> = emptySet(),
    val abandonedCommands: Set<String> = emptySet(),
)
