package com.pelraria.hybriddash.obd.scheduler

/**
 * Un target di polling.
 *
 * @property command comando AT/Mode OBD (es. "01A4", "2280", "AT RV") in formato
 *   di invio grezzo.
 * @property priority fascia di priorità del target.
 * @property targetHeader header TX CAN da impostare prima dell'invio;
 *   null = non forzare un cambio header.
 * @property responseId ID di risposta atteso (es. "7B3", "7BB") per il match
 *   della risposta; null = nessun match per ID.
 * @property expectedFrames numero di frame attesi nella risposta (default 1,
 *   deve essere almeno 1).
 * @property responseKey chiave con cui la risposta viene memorizzata (default:
 *   il comando stesso).
 */
data class PollTarget(
    val command: String,
    val priority: PollPriority,
    val targetHeader: String? = null,
    val responseId: String? = null,
    val expectedFrames: Int = 1,
    val responseKey: String = command,
) {
    /**
     * Rejects zero or negative frame counts at construction, so every PollTarget holds at least
     * one expected frame; a value of 0 throws IllegalArgumentException instead of producing a
     * target that waits for no response.
     */
    init {
        require(expectedFrames >= 1) { "expectedFrames deve essere almeno 1, era $expectedFrames" }
    }
}
