package com.pelraria.hybriddash.obd.bluetooth

/**
 * Emette una riga del traffico passivo solo su '\n' o '\r'.
 */
class PassiveFrameSplitter {

    private val buffer = StringBuilder()

    /**
     * Ritorna la riga completa se [c] e' un newline (e il buffer non e' vuoto), altrimenti
     * accumula [c] nel buffer e ritorna null. Un frame vuoto (due newline di fila) viene ignorato,
     * e i caratteri NUL vengono scartati.
     */
    fun feed(c: Char): String? = when (c) {
        '\n', '\r' -> {
            // Because of this check, a CRLF pair produces one line and not an extra empty frame.
            if (buffer.isEmpty()) {
                null
            } else {
                // The buffer is cleared after copying, so the next line starts empty.
                buffer.toString().also { buffer.clear() }
            }
        }

        '\u0000' -> null
        else -> {
            // There is no size limit, so input that never contains a newline keeps growing the
            // buffer.
            buffer.append(c)
            null
        }
    }
}
