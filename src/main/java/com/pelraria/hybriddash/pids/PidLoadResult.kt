package com.pelraria.hybriddash.pids

/**
 * The three possible outcomes of loading a PID file. Only Success carries usable definitions.
 */
sealed interface PidLoadResult {
    data class Success(val definitions: PidDefinitionFile) : PidLoadResult

    /** File non interpretabile. */
    data class ParseFailed(val message: String) : PidLoadResult

    /**
     * Definizioni da scartare: la lista degli errori spiega cosa non va
     * (es. servizio non whitelisted).
     */
    data class ValidationFailed(val errors: List<String>) : PidLoadResult
}
