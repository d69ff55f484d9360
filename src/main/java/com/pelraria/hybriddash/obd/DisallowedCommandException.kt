package com.pelraria.hybriddash.obd

/**
 * Eccezione lanciata quando si tenta di inviare un comando NON presente
 * nella whitelist read-only.
 *
 * È un'eccezione (non `Result`): l'invio di un comando fuori whitelist è
 * un errore di PROGRAMMAZIONE, non una condizione del canale Bluetooth.
 * Deve emergere come fallimento forte e deve essere IMPOSSIBILE da
 * ignorare silenziosamente — vedi [ObdCommandWhitelist].
 */
class DisallowedCommandException(val command: String) : IllegalArgumentException(
    "Comando non consentito dalla whitelist: '$command'",
)
