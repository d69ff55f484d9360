package com.pelraria.hybriddash.obd

/**
 * Esito dell'assemblaggio di una risposta ELM327 PRIMA di qualsiasi
 * decodifica di formula (vedi [IsoTpFrameAssembler]).
 */
sealed interface FrameAssemblyResult {
    /**
     * Payload UDS completo: `dataBytes.first()` è il SID di risposta
     * (es. `0x61` per una positiva a `0x21 ..`, `0x7F` per una
     * negativa), il resto sono i dati del PID/DID.
     */
    data class Complete(val dataBytes: List<Int>) : FrameAssemblyResult

    /** Sequenza di frame incompleta (ELM327 errors, no data, frame mancanti). */
    data class Incomplete(
        val reason: String,
        val partialDataBytes: List<Int> = emptyList(),
    ) : FrameAssemblyResult
}
