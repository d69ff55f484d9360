/*
 * Turns byte values into one signal's physical value: a bounds check, then a single bit or a
 * big-endian integer, then scale plus offset, then a min/max range check.
 */
package com.pelraria.hybriddash.pids

/**
 * Decodes a raw byte payload using a signal definition.
 */
object PidSignalDecoder {

    fun decode(signal: PidSignalDefinition, dataBytes: List<Int>): SignalDecodeResult {
        val endExclusive = signal.byteOffset + signal.byteLength
        // Bit reads use only the byte at byteOffset, but this check still requires the whole
        // byteLength span.
        if (signal.byteOffset < 0 || dataBytes.size < endExclusive) {
            return SignalDecodeResult.InsufficientData
        }

        // Bit 0 is the least significant bit of the byte, so bitIndex 7 reads the highest bit.
        val raw = signal.bitIndex?.let { bitIndex ->
            val byte = dataBytes[signal.byteOffset]
            ((byte shr bitIndex) and 0x01).toLong()
        } ?: extractInt(
            bytes = dataBytes,
            offset = signal.byteOffset,
            length = signal.byteLength,
            signed = signal.signed,
        )

        val value = raw.toDouble() * signal.scale + signal.offset
        if (value < signal.min || value > signal.max) {
            return SignalDecodeResult.OutOfRange(value)
        }

        return SignalDecodeResult.Value(physicalValue = value, verified = signal.verified)
    }

    private fun extractInt(bytes: List<Int>, offset: Int, length: Int, signed: Boolean): Long {
        var value = 0L
        for (i in 0 until length) {
            // Big-endian, so bytes [0x12, 0x34] give 0x1234; masking keeps each input to 8 bits.
            value = (value shl 8) or (bytes[offset + i].toLong() and 0xFF)
        }

        // At 8 bytes, the shifts already carry the top bit into the Long's own sign bit.
        if (!signed || length >= 8) return value

        val signBit = 1L shl (length * 8 - 1)
        return if ((value and signBit) != 0L) {
            // Two's complement: one byte 0xFF reads as 255, and minus 256 gives -1.
            value - (1L shl (length * 8))
        } else {
            value
        }
    }
}
