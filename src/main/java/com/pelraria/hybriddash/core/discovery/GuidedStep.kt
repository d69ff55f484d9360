package com.pelraria.hybriddash.core.discovery

import androidx.annotation.StringRes

/**
 * Un movimento atomico dell'automobilista: sempre uno solo, perché le leve
 * hanno effetti collaterali incrociati e sapere *quale* leva ha parlato è
 * l'informazione che conta.
 */
data class GuidedStep(
    val id: String,
    val instruction: String,
    /** Secondi di mantenimento del passo. */
    val holdSeconds: Int = DEFAULT_HOLD_SECONDS,
    /** Stringa localizzata dell'istruzione; 0 = [instruction] è il fallback. */
    @StringRes val instructionRes: Int = 0,
    /** Argomento del segnaposto %1$s, uguale in ogni lingua. */
    val instructionArg: String? = null,
) {
    /**
     * Steps that don't set holdSeconds use this default, so changing it changes the hold time of
     * every step in every script.
     */
    private companion object {
        const val DEFAULT_HOLD_SECONDS = 5
    }
}
