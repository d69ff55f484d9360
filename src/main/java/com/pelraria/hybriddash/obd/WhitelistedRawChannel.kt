package com.pelraria.hybriddash.obd

/**
 * Inoltra i comandi raw solo dopo averli verificati con ObdCommandWhitelist.
 */
class WhitelistedRawChannel(private val sendRaw: suspend (String, Long) -> ObdResponse) {
    suspend fun send(command: String, timeoutMillis: Long): ObdResponse {
        // This runs before sendRaw, so a command it rejects is never sent.
        ObdCommandWhitelist.check(command)
        return sendRaw(command, timeoutMillis)
    }
}
