package com.pelraria.hybriddash.core.discovery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CorrelationAnalyzerTest {

    private fun entry(i: Int, raw: String, speed: Int?) = DiscoveryLogEntry(i * 1000L, raw, speed, null, false)

    @Test
    fun offsetsCountAfterTheEchoAndUselessBytesAreSkipped() {
        val entries = (0 until 10).map { i ->
            // Byte 0 after the echo follows speed = 2*b - 6; byte 1 is constant; byte 2 falls
            // with speed, with some noise; byte 3 shows up in only three responses.
            val extra = if (i < 3) " 11" else ""
            // For i = 2 the first data byte is 13, and 2*13 - 6 = 20, the speed 10*2.
            entry(i, "61 01 %02X 07 %02X$extra".format(5 * i + 3, 200 - 3 * i + i % 2), 10 * i)
        } + entry(10, "NO DATA", 100) + entry(11, "61 01 09 07 00", null)

        // The "NO DATA" entry and the entry without a speed are left out, so 10 of the 12 entries
        // are counted. echoByteCount = 2 skips "61 01", so offset 0 is the first data byte.
        val result = CorrelationAnalyzer.analyze(entries, echoByteCount = 2) { it.speedKmh?.toDouble() }

        assertEquals(listOf(0, 2), result.map { it.byteOffset })
        assertEquals(1.0, result[0].correlation, 1e-9)
        assertEquals(2.0, result[0].estimatedScale, 1e-9)
        assertEquals(-6.0, result[0].estimatedOffset, 1e-9)
        assertEquals(10, result[0].sampleCount)
        assertTrue(result[1].correlation < -0.99)
    }
}
