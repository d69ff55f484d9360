package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.DisallowedCommandException

// Un comando non consentito dalla whitelist è un errore permanente;
// tutto il resto è transitorio.
object PollCycleErrorClassifier {

    /**
     * Only DisallowedCommandException is permanent, retrying cannot help; any other error,
     * including unknown ones, counts as transient.
     */
    fun classify(error: Throwable): PollCycleError = when (error) {
        is DisallowedCommandException ->
            PollCycleError.Permanent("comando non consentito dalla whitelist: '${error.command}'")
        else -> PollCycleError.Transient
    }
}
