package com.pelraria.hybriddash.pids

/**
 * Output del decoder per un singolo segnale.
 *
 * Distinguiamo tre casi:
 *  - Value: fisico di successo.
 *  - OutOfRange: raw interpretabile ma il valore fisico cade
 *    fuori dal range dichiarato.
 *  - InsufficientData: dati insufficienti per decodificare il segnale.
 */
sealed interface SignalDecodeResult {
    /**
     * verified is the only flag that marks a value as unconfirmed. OutOfRange still carries the
     * decoded value so it can be shown or logged.
     */
    data class Value(val physicalValue: Double, val verified: Boolean) : SignalDecodeResult
    data class OutOfRange(val physicalValue: Double) : SignalDecodeResult
    data object InsufficientData : SignalDecodeResult
}
