package com.pelraria.hybriddash.logging

/** Helpers puri di encode/decode CSV per il log. */
object LogCsvCodec {
    const val HEADER = "timestampMillis,command,response"

    // Sostituto del newline nel campo `response`, ripristinato al decode.
    private const val NEWLINE_PLACEHOLDER = "|"

    fun encodeLine(entry: LogEntry): String {
        val response = entry.response.replace("\n", NEWLINE_PLACEHOLDER)
        return "${entry.timestampMillis},${entry.command},$response"
    }

    // Restituisce null per righe corrotte (campi mancanti o timestamp non numerico).
    fun decodeLine(line: String): LogEntry? {
        // limit = 3 keeps any further commas inside the response field, so only the first two
        // commas split the line.
        val parts = line.split(",", limit = 3)
        if (parts.size < 3) {
            return null
        }
        val ts = parts[0].toLongOrNull() ?: return null
        val response = parts[2].replace(NEWLINE_PLACEHOLDER, "\n")
        return LogEntry(timestampMillis = ts, command = parts[1], response = response)
    }

    /**
     * The header comes first, then one line per entry joined by "\n". An empty list yields only
     * the header.
     */
    fun encode(entries: List<LogEntry>): String =
        (listOf(HEADER) + entries.map(::encodeLine)).joinToString("\n")

    fun decode(text: String): List<LogEntry> =
        text.lines().drop(1).mapNotNull { line -> line.takeIf { it.isNotBlank() }?.let(::decodeLine) }
}
