package com.pelraria.hybriddash.obd

/**
 * Assemblatore ISO-TP (ISO 15765-2) per le risposte di lettura ELM327.
 *
 * Intercetta e riassembla l'intera sequenza di frame CAN (First + Consecutive)
 * prima di qualsiasi decodifica, fornendo la sequenza UDS contigua
 * `0x41/0x61 <PID> <A> <B> ..`.
 *
 * NON decodifica. NON conosce le formule. NON lancia eccezioni su dati
 * malformati: restituisce [FrameAssemblyResult.Incomplete] così il layer
 * superiore può trattarlo come stato "dato non disponibile" sulla UI.
 *
 * I frame NON vengono filtrati per header per default.
 * Passa [expectedHeader] solo quando il PID è indirizzato a un'ECU nota.
 */
object IsoTpFrameAssembler {

    /**
     * Assembla il payload UDS completo.
     *
     * @param rawResponse blocco grezzo restituito dall'adapter (una o più
     *   linee, frame separati da nuova riga se `ATH1` è attivo).
     * @param expectedHeader se valorizzato, scarta ogni frame con un header
     *   diverso (i frame senza header vengono comunque tenuti).
     */
    fun assemble(rawResponse: String, expectedHeader: String? = null): FrameAssemblyResult {
        // Blank and whitespace-only lines are dropped, so a trailing newline or a lone carriage
        // return never counts as a frame.
        val lines = rawResponse.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) {
            return FrameAssemblyResult.Incomplete("risposta vuota")
        }

        // Condizioni non-dati dell'ELM327 ("NO DATA", "CAN ERROR", ...).
        val first = lines.first().uppercase()
        // Only the first line is checked for adapter error text; an error string on a later line
        // is left to frame parsing, where it fails as non-hex and is skipped.
        when {
            "NO DATA" in first -> return FrameAssemblyResult.Incomplete("NO DATA")
            "CAN ERROR" in first -> return FrameAssemblyResult.Incomplete("CAN ERROR")
            "BUFFER FULL" in first -> return FrameAssemblyResult.Incomplete("BUFFER FULL")
            "UNABLE TO CONNECT" in first -> return FrameAssemblyResult.Incomplete("UNABLE TO CONNECT")
        }

        // Unparseable lines (prompts, echoes, text) are silently dropped, and frames without a
        // header always pass the header filter.
        val frames = lines.mapNotNull { parseFrameLine(it) }
            .filter { expectedHeader == null || it.header == null || it.header.equals(expectedHeader, ignoreCase = true) }

        if (frames.isEmpty()) {
            return FrameAssemblyResult.Incomplete("nessun frame valido dall'ECU attesa")
        }

        val head = frames.first()
        val headPci = head.bytes.getOrNull(0) ?: return FrameAssemblyResult.Incomplete("frame senza PCI")
        // The high nibble of the first byte is the ISO-TP frame type; for example 0x10 gives type
        // 1 (First Frame) and 0x62 gives type 6.
        return when (val type = (headPci and 0xF0) shr 4) {
            SINGLE_FRAME -> parseSingleFrame(head)
            FIRST_FRAME -> parseMultiFrame(head, frames.drop(1))
            // Giunti qui, header CAN OMESSI/SCARTATI o risposta non standard:
            // assumiamo che il blocco sia già payload UDS puro.
            else -> if (type > FLOW_CONTROL_FRAME) {
                // A type above 3 can only be a response SID such as 0x41, 0x61 or 0x7F, so the
                // whole line, including that byte, is returned as the payload.
                FrameAssemblyResult.Complete(head.bytes)
            } else {
                FrameAssemblyResult.Incomplete("tipo di frame inatteso: 0x${type.toString(16)}")
            }
        }
    }

    /** true se il payload assemblato è una risposta negativa UDS (`7F sid nrc`). */
    fun isNegativeResponse(rawResponse: String, expectedHeader: String? = null): Boolean {
        val result = assemble(rawResponse, expectedHeader)
        return result is FrameAssemblyResult.Complete &&
            result.dataBytes.firstOrNull() == NEGATIVE_RESPONSE_SERVICE_ID
    }

    // ---------------------------------------------------------------------

    private const val SINGLE_FRAME = 0x0
    private const val FIRST_FRAME = 0x1
    private const val CONSECUTIVE_FRAME = 0x2
    private const val FLOW_CONTROL_FRAME = 0x3
    private const val NEGATIVE_RESPONSE_SERVICE_ID = 0x7F

    /** Un frame ISO-TP: header CAN opzionale + i byte dati (PCI compreso). */
    private data class ParsedFrame(val header: String?, val bytes: List<Int>)

    private fun parseSingleFrame(frame: ParsedFrame): FrameAssemblyResult {
        /**
         * The low nibble is the Single Frame length; for "04 41 14 4F FB" the length is 4 and the
         * payload is 41 14 4F FB.
         */
        val length = frame.bytes[0] and 0x0F
        val payload = frame.bytes.drop(1)
        if (payload.size < length) {
            return FrameAssemblyResult.Incomplete(
                "single frame troncato: attesi $length byte, ricevuti ${payload.size}",
            )
        }
        /**
         * Any bytes after the declared length are padding and are cut off.
         */
        return FrameAssemblyResult.Complete(payload.take(length))
    }

    private fun parseMultiFrame(firstFrame: ParsedFrame, consecutiveFrames: List<ParsedFrame>): FrameAssemblyResult {
        val pciByte0 = firstFrame.bytes[0]
        val pciByte1 = firstFrame.bytes.getOrNull(1)
            ?: return FrameAssemblyResult.Incomplete("first frame senza secondo byte di lunghezza")
        // The length has 12 bits; for "10 14 ..." it is (0x0 shl 8) or 0x14 = 20 bytes.
        val totalLength = ((pciByte0 and 0x0F) shl 8) or pciByte1

        // Priorità al payload del First Frame (PCI = 2 byte), poi concatena
        // i Consecutive Frames finché la lunghezza ISO-TP non è raggiunta.
        val data = firstFrame.bytes.drop(2).toMutableList()
        var expectedSequence = 0x1
        for (frame in consecutiveFrames) {
            // Once the declared length is reached, any remaining frames are ignored instead of
            // being checked.
            if (data.size >= totalLength) break
            val pci = frame.bytes.getOrNull(0)
                ?: return FrameAssemblyResult.Incomplete("consecutive frame senza PCI")
            if ((pci and 0xF0) shr 4 != CONSECUTIVE_FRAME) {
                return FrameAssemblyResult.Incomplete("atteso consecutive frame (0x2X), trovato tipo 0x${((pci and 0xF0) shr 4).toString(16)}")
            }
            // The sequence index wraps at 16, so after 0xF the next expected index is 0x0 (PCI
            // 0x20).
            if (pci and 0x0F != (expectedSequence and 0x0F)) {
                return FrameAssemblyResult.Incomplete("consecutive frame fuori sequenza: atteso indice ${expectedSequence and 0x0F}, ricevuto ${pci and 0x0F}")
            }
            data.addAll(frame.bytes.drop(1))
            expectedSequence++
        }

        if (data.size < totalLength) {
            return FrameAssemblyResult.Incomplete(
                "payload incompleto: ${data.size}/$totalLength byte (frame mancanti)",
                partialDataBytes = data.toList(),
            )
        }
        // The final Consecutive Frame is usually padded, so the data is trimmed back to the
        // declared length.
        return FrameAssemblyResult.Complete(data.take(totalLength))
    }

    /**
     * Parsa UNA linea grezza ELM327 in header CAN opzionale + byte dati.
     *
     * Grammatica `ATH1` ammessa (euristica difensiva, nessun controllo
     * esaustivo: l'input proviene da un adapter OBD, non da utente):
     *  - byte separati da spazi: `62 E1 10 07 D0` / `7EC 04 41 14 4F FB`
     *  - contiguo pari (byte a byte): `62E1100C`
     *  - contiguo a lunghezza dispari con header a 3 cifre: `7EC044114FFB`
     * Header CAN da 29 bit (es. `18DAF110xx`) non vengono riconosciuti: in
     * quel caso non passarlo come `expectedHeader` a [IsoTpFrameAssembler.assemble].
     */
    private fun parseFrameLine(line: String): ParsedFrame? {
        val spaced = line.split(Regex("""\s+""")).filter { it.isNotBlank() }
        if (spaced.isEmpty()) return null
        if (spaced.size > 1) return parseSpacedTokens(spaced)
        return parseContiguousToken(spaced[0])
    }

    private fun parseSpacedTokens(tokens: List<String>): ParsedFrame? {
        var cursor = 0
        // Only a 3-hex-digit first token is treated as an 11-bit header; a 2-digit first token is
        // read as a data byte.
        val header = if (tokens[0].length == 3 && tokens[0].isHex()) {
            cursor = 1
            tokens[0].uppercase()
        } else {
            null
        }
        // Any token that is not hex rejects the whole line (the lambda returns null from the
        // function), not just that token.
        val bytes = tokens.drop(cursor).map { it.toIntOrNull(16) ?: return null }
        return bytes.takeIf { it.isNotEmpty() }?.let { ParsedFrame(header, it) }
    }

    private fun parseContiguousToken(token: String): ParsedFrame? {
        if (!token.isHex()) return null
        // The order of the branches matters: an odd length of 5 or more is split before the
        // generic odd-length rejection, and lengths 1 and 3 are rejected.
        val (header, payload) = when {
            // Header standard a 11 bit CONTIGUO a 3 cifre + payload a numero
            // pari di cifre: lunghezza totale dispari, almeno 5 caratteri.
            token.length >= 5 && token.length % 2 == 1 ->
                token.take(3) to token.drop(3)
            // Lunghezza dispari residua o token troppo corto: non interpretabile.
            token.length < 2 || token.length % 2 != 0 -> return null
            // Contiguo pari senza header: solo byte dati.
            else -> null to token
        }
        val bytes = payload.chunked(2).map { it.toIntOrNull(16) ?: return null }
        return bytes.takeIf { it.isNotEmpty() }?.let { ParsedFrame(header?.uppercase(), it) }
    }

    private fun String.isHex(): Boolean =
        isNotEmpty() && all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }
}
