package com.pelraria.hybriddash.core.discovery

import org.junit.Assert.assertEquals
import org.junit.Test

class DiscreteSignalAnalyzerTest {

    /** Ten messages per step; [unstable] replaces byte 2 in three of them. */
    private fun step(b0: Int, b1: Int, unstable: Boolean = false) =
        List(10) { i -> listOf(b0, b1, if (unstable && i < 3) 0x55 else 0x20, 0x99) }

    @Test
    fun keepsOnlyStableBytesThatRespectTheSameValueGroups() {
        val samples = mapOf(
            "P" to step(0, 0),
            "R" to step(1, 1),
            "N" to step(0, 2),
            "D" to step(2, 3, unstable = true),
        )
        // Byte 1 differs between P and N, which the script says must read the same; byte 2 is
        // stable only 70% of the time in D; byte 3 never changes.
        val result = DiscreteSignalAnalyzer.analyze(samples, sameValueGroups = listOf(setOf("P", "N")))

        // Byte 1 breaks the P/N group and byte 2 fails the stability check in D. Byte 3 is
        // constant, so nothing tells the steps apart.
        assertEquals(listOf(0), result.map { it.byteOffset })
        assertEquals(mapOf("P" to 0, "R" to 1, "N" to 0, "D" to 2), result.single().valuePerStep)
        // P and N both read 0, so four steps give three distinct values.
        assertEquals(3, result.single().distinctValues)
        // A step with no samples empties the whole result, even though P has data.
        assertEquals(emptyList<DiscreteCandidate>(), DiscreteSignalAnalyzer.analyze(mapOf("P" to step(0, 0), "R" to emptyList())))
    }
}
