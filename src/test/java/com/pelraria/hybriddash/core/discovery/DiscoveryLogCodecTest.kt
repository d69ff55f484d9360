/*
 * Writes two entries through separate DiscoveryLogWriter instances on one file, adds a malformed
 * line, and checks that DiscoveryLogReader gets back exactly the two entries with one header.
 */
package com.pelraria.hybriddash.core.discovery

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveryLogCodecTest {

    @Test
    fun multiLineResponsesSurviveAReopenedLogAndBadLinesAreDropped() {
        // The `sub` directory does not exist yet, so the first writer has to create it.
        val file = File(Files.createTempDirectory("discovery").toFile(), "sub/log.csv")
        // The response spans two lines, so the codec must escape the newline for the entry to come
        // back equal.
        val first = DiscoveryLogEntry(1L, "7EA 10 0B 61 01\n7EA 21 02 03", 42, null, true)
        val second = DiscoveryLogEntry(2L, "NO DATA", null, 800, false)
        DiscoveryLogWriter(file).use { it.append(first) }
        // Reopening appends without a second header.
        DiscoveryLogWriter(file).use { it.append(second) }
        // A line with the wrong fields is appended after the valid rows; the reader must skip it.
        file.appendText("not,a,row\n")

        assertEquals(listOf(first, second), DiscoveryLogReader.read(file))
        assertEquals(1, file.readLines().count { it == DiscoveryLogCodec.HEADER })
    }
}
