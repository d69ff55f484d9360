package com.pelraria.hybriddash.obd.scheduler

import kotlinx.coroutines.flow.StateFlow

/**
 * Trasporto che espone la capacità `ST`: stato del supporto (`stSupported`) e
 * segnalazione di un fallimento a runtime (`reportStFailure`).
 */
interface StCapableTransport {
    /** Indica se il trasporto supporta il path `ST`. */
    val stSupported: StateFlow<Boolean>

    /** Segnala che un comando emesso via `ST` è fallito. */
    fun reportStFailure()
}
