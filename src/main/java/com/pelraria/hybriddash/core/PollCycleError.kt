package com.pelraria.hybriddash.core

/**
 * Esito classificato di un ciclo di polling fallito (vedi [PollCycleErrorClassifier]).
 */
sealed interface PollCycleError {
    /** Errore definitivo per questa configurazione: il polling si ferma. */
    data class Permanent(val message: String) : PollCycleError

    /** Errore passeggero: il ciclo continua con l'ultimo campione noto. */
    data object Transient : PollCycleError
}
