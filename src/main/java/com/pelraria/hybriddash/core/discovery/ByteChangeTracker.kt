package com.pelraria.hybriddash.core.discovery

// Rileva per ogni byte della risposta se e' CAMBIATO di recente (negli ultimi
// `staleAfterMillis`) tra una lettura e l'altra: i byte che continuano a cambiare
// valore restano "vivi", quelli statici non cambiano e diventano grigi.
class ByteChangeTracker(private val staleAfterMillis: Long = DEFAULT_STALE_AFTER_MILLIS) {

    /**
     * Null until the first reading and again after reset, so the next update marks every byte as
     * changed.
     */
    private var previousBytes: List<Int>? = null
    // Timestamp dell'ultima volta in cui ogni indice e' cambiato.
    private val lastChangedAtMillis = mutableMapOf<Int, Long>()

    // Aggiorna con i byte appena letti al `timestampMillis` dato e restituisce,
    // allineato per indice a `bytes`, se il byte e' CHANGING (cambiato di recente =
    // candidato vivo) o no (grigio, byte statico).
    fun update(timestampMillis: Long, bytes: List<Int>): List<Boolean> {
        val previous = previousBytes
        bytes.forEachIndexed { index, value ->
            val changed = previous != null && previous.getOrNull(index) != value
            // Senza una lettura precedente ogni byte conta come appena cambiato.
            if (changed || previous == null) {
                // An index missing from the previous reading (a longer response) counts as
                // changed, because getOrNull returns null.
                lastChangedAtMillis[index] = timestampMillis
            }
        }
        previousBytes = bytes

        // Example with the 5000 ms default: if a byte changed at 1000 and the reading is at 6000,
        // the difference is 5000, which is not below the limit, so the byte is gray. At 5999 it is
        // still live.
        return bytes.indices.map { index ->
            val changedAt = lastChangedAtMillis[index]
            (timestampMillis - (changedAt ?: timestampMillis)) < staleAfterMillis
        }
    }

    /**
     * Clears the history as well, otherwise stale timestamps would survive into the next session.
     */
    fun reset() {
        previousBytes = null
        lastChangedAtMillis.clear()
    }

    private companion object {
        // Per quanto tempo un byte resta "vivo" dopo l'ultimo cambiamento.
        const val DEFAULT_STALE_AFTER_MILLIS = 5_000L
    }
}
