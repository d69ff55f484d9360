package com.pelraria.hybriddash.obd

/**
 * Encoder puro dei frame ISO-TP (ISO 15765-2) nel formato ASCII usato da ELM327.
 *
 * Un payload <= 7 byte passa come Single Frame (1 byte di PCI con la lunghezza);
 * un payload più lungo diventa un First Frame ("1xxx") più Consecutive Frames
 * ("2n") numerati modulo 16, separati da newline.
 */
object IsoTpFrameEncoder {

    private const val SINGLE_FRAME_MAX_BYTES = 7

    private const val FIRST_FRAME_KIND = 0x10
    private const val CONSECUTIVE_FRAME_KIND = 0x20

    private const val FIRST_FRAME_DATA_BYTES = 6
    private const val CONSECUTIVE_FRAME_DATA_BYTES = 7

    /** Il First Frame ISO-TP porta la lunghezza in 12 bit. */
    private const val MAX_MULTIFRAME_LENGTH = 0x0FFF

    /**
     * Codifica [payload] come frame ISO-TP verso il modulo a [header].
     *
     * @throws IllegalArgumentException se [payload] e' vuoto o supera 4095 byte
     */
    fun encode(header: String, payload: List<Int>): String {
        require(payload.isNotEmpty()) { "il payload non può essere vuoto" }
        // 0x0FFF is the largest length the First Frame's 12 bits can carry.
        require(payload.size <= MAX_MULTIFRAME_LENGTH) {
            "payload troppo lungo per ISO-TP a 12 bit di lunghezza"
        }
        return if (payload.size <= SINGLE_FRAME_MAX_BYTES) {
            encodeSingleFrame(header, payload)
        } else {
            encodeMultiFrame(header, payload)
        }
    }

    private fun encodeSingleFrame(header: String, payload: List<Int>): String {
        // The payload size here is at most 7, so the mask never drops bits and the PCI is 0x0N.
        val pci = payload.size and 0x0F
        val bytes = listOf(header, toHexByte(pci)) + payload.map(::toHexByte)
        return bytes.joinToString(" ")
    }

    private fun encodeMultiFrame(header: String, payload: List<Int>): String {
        val frames = mutableListOf<String>()

        val firstData = payload.take(FIRST_FRAME_DATA_BYTES)
        // The 12-bit length is split: the high nibble goes into the PCI byte and the low 8 bits
        // into the next byte. For example, 20 bytes gives "10 14".
        val firstPci = FIRST_FRAME_KIND or ((payload.size shr 8) and 0x0F)
        val firstBytes = listOf(header, toHexByte(firstPci), toHexByte(payload.size and 0xFF)) +
            firstData.map(::toHexByte)
        frames += firstBytes.joinToString(" ")

        var consumed = FIRST_FRAME_DATA_BYTES
        var sequence = 1
        while (consumed < payload.size) {
            // The last chunk may be shorter than 7 bytes and is not padded. For example, 20 bytes
            // gives 6 + 7 + 7 bytes, in frames 21 and 22.
            val chunk = payload.drop(consumed).take(CONSECUTIVE_FRAME_DATA_BYTES)
            // The sequence starts at 1 and wraps through the 4-bit mask, so after 2F comes 20, not
            // 30.
            val pci = CONSECUTIVE_FRAME_KIND or (sequence and 0x0F)
            val bytes = listOf(header, toHexByte(pci)) + chunk.map(::toHexByte)
            frames += bytes.joinToString(" ")
            consumed += chunk.size
            sequence += 1
        }

        return frames.joinToString("\n")
    }

    /**
     * Values above 0xFF would produce more than two hex digits, so callers must pass single bytes.
     */
    private fun toHexByte(value: Int): String =
        value.toString(16).padStart(2, '0').uppercase()
}
