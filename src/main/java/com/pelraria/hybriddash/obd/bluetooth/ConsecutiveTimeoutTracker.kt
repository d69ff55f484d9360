package com.pelraria.hybriddash.obd.bluetooth

/**
 * Conta i timeout consecutivi: ogni successo azzera il conteggio.
 */
class ConsecutiveTimeoutTracker(private val threshold: Int = DEFAULT_THRESHOLD) {

    private var consecutiveTimeouts = 0

    init {
        // A threshold of 0 would make onTimeout report true with no timeouts counted yet.
        require(threshold >= 1) { "threshold deve essere almeno 1, era $threshold" }
    }

    /** Segnala un timeout. Ritorna true se è stata raggiunta la soglia. */
    fun onTimeout(): Boolean {
        consecutiveTimeouts += 1
        // Uses >= so true keeps being returned after the threshold until onSuccess resets the
        // count.
        return consecutiveTimeouts >= threshold
    }

    fun onSuccess() {
        consecutiveTimeouts = 0
    }

    companion object {
        const val DEFAULT_THRESHOLD = 3
    }
}
