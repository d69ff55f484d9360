/*
 * Maps ObdResponse to a single string and back, using three fixed words and an "ERROR: " prefix.
 */
package com.pelraria.hybriddash.obd

object ObdResponseCodec {
    private const val ERROR_PREFIX = "ERROR: "

    fun encode(response: ObdResponse): String = when (response) {
        is ObdResponse.Ok -> response.raw
        ObdResponse.NoData -> "NO DATA"
        ObdResponse.Timeout -> "TIMEOUT"
        is ObdResponse.Error -> ERROR_PREFIX + response.message
    }

    /**
     * Exact words are checked before the prefix, and any other text, including empty, becomes Ok,
     * so Ok("TIMEOUT") decodes as Timeout.
     */
    fun decode(text: String): ObdResponse = when {
        text == "NO DATA" -> ObdResponse.NoData
        text == "TIMEOUT" -> ObdResponse.Timeout
        text.startsWith(ERROR_PREFIX) -> ObdResponse.Error(text.removePrefix(ERROR_PREFIX))
        else -> ObdResponse.Ok(text)
    }
}
