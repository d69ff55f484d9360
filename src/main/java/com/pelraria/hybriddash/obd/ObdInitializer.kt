/*
 * Brings an adapter into a configured state through the injected send function, which takes a
 * command and a timeout in milliseconds. A reset comes first, then a fixed series of setup
 * commands in order. Any non-Ok reply during these steps throws ObdInitializationException and
 * stops the sequence. A final STDI probe may fail without aborting, and the result combines the
 * reset banner with the probe reply.
 */
package com.pelraria.hybriddash.obd

class ObdInitializer(private val sendRaw: suspend (String, Long) -> ObdResponse) {

    suspend fun initialize(): ObdInitResult {
        // Reset gets 2,000 ms rather than the 1,000 ms default; if it fails, no setup command is
        // sent.
        val atzResponse = sendCommandOrThrow("ATZ", timeoutMillis = ATZ_TIMEOUT_MILLIS)
        // The cast cannot fail because sendCommandOrThrow returns only Ok; a blank reply becomes a
        // null version. The banner is the last line: the adapter echoes "ATZ" before it while its
        // echo is still on.
        val adapterVersion = (atzResponse as ObdResponse.Ok).raw.trim().lines().last().trim().ifEmpty { null }

        // Setup commands run in this fixed order, and the first non-Ok reply throws, so later ones
        // are never sent.
        sendCommandOrThrow("ATE0")
        sendCommandOrThrow("ATL0")
        sendCommandOrThrow("ATS0")
        sendCommandOrThrow("ATH1")
        sendCommandOrThrow("ATSP6")
        sendCommandOrThrow("ATCAF1")
        sendCommandOrThrow("ATAT1")

        // Sent raw rather than through sendCommandOrThrow, so NoData, Timeout or Error here only
        // yields a null description and stSupported false.
        val stdiResponse = sendRaw("STDI", DEFAULT_TIMEOUT_MILLIS)
        val stdiDescription = (stdiResponse as? ObdResponse.Ok)?.raw?.trim()
        val supportsStdi = isValidStdiResponse(stdiDescription)

        return ObdInitResult(
            stSupported = supportsStdi,
            firmwareVersion = adapterVersion,
            deviceDescription = stdiDescription
        )
    }

    private fun isValidStdiResponse(description: String?): Boolean {
        if (description.isNullOrBlank()) {
            return false
        }
        // For example "?" or "no data" gives false, while any other non-blank text counts as
        // support.
        return description != "?" && !description.contains("NO DATA", ignoreCase = true)
    }

    private suspend fun sendCommandOrThrow(
        command: String,
        timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS
    ): ObdResponse {
        val response = sendRaw(command, timeoutMillis)
        if (response !is ObdResponse.Ok) {
            // The exception keeps both the failing command and the reply it got.
            throw ObdInitializationException(command, response)
        }
        return response
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MILLIS: Long = 1_000
        const val ATZ_TIMEOUT_MILLIS: Long = 2_000
    }
}
