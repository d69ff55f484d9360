package com.pelraria.hybriddash.core.discovery

// Serializzazione CSV pura, testabile senza Android.
object DiscoveryLogCodec {

    const val HEADER = "timestampMillis,rawResponseHex,speedKmh,engineRpm,marker"

    // Le campionature possono contenere "\n": nel CSV ogni riga fisica
    // corrisponde a una registrazione, quindi un newline nella campionatura
    // spezzerebbe la riga. Lo sostituiamo con "|" che non e' un valore valido
    // in una codifica esadecimale.
    private const val NEWLINE_PLACEHOLDER = "|"

    fun encode(entry: DiscoveryLogEntry): String {
        // A comma in rawResponseHex is not escaped, so it would shift the columns and make decode
        // read the wrong fields.
        val flatHex = entry.rawResponseHex.replace("\n", NEWLINE_PLACEHOLDER)
        return listOf(
            entry.timestampMillis.toString(),
            flatHex,
            entry.speedKmh?.toString() ?: "",
            entry.engineRpm?.toString() ?: "",
            entry.marker.toString(),
        ).joinToString(",")
    }

    // Restituisce null per righe malformate.
    fun decode(line: String): DiscoveryLogEntry? {
        // The split is on plain commas with no quoting, so there is no CSV escaping. Extra columns
        // beyond five are ignored.
        val parts = line.split(",")
        if (parts.size < 5) return null

        // Only the timestamp is required; a line without a valid one, such as HEADER, returns
        // null.
        val timestamp = parts[0].toLongOrNull() ?: return null
        val rawResponseHex = parts[1].replace(NEWLINE_PLACEHOLDER, "\n")
        // Valori mancanti o non numerici diventano null.
        val speed = parts[2].toIntOrNull()
        val rpm = parts[3].toIntOrNull()
        // Only exactly "true" or "false" are accepted; anything else becomes false instead of
        // rejecting the line.
        val marker = parts[4].toBooleanStrictOrNull() ?: false

        return DiscoveryLogEntry(
            timestampMillis = timestamp,
            rawResponseHex = rawResponseHex,
            speedKmh = speed,
            engineRpm = rpm,
            marker = marker,
        )
    }
}
