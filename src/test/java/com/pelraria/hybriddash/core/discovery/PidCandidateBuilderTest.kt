/*
 * Checks how a discovered signal is merged into a PID definition file. A signal with the same name
 * is taken out of the request that held it, and a request left with no signals is removed. The new
 * signal is appended to the request that matches the given addressing fields.
 */
package com.pelraria.hybriddash.core.discovery

import com.pelraria.hybriddash.pids.PidDefinitionFile
import com.pelraria.hybriddash.pids.PidPriority
import com.pelraria.hybriddash.pids.PidRequestDefinition
import org.junit.Assert.assertEquals
import org.junit.Test

class PidCandidateBuilderTest {

    @Test
    fun mergeMovesAnExistingSignalAndDropsTheRequestItEmptied() {
        val old = PidCandidateBuilder.buildDiscreteSignal(4, "lever", "leva")
        val other = PidCandidateBuilder.buildDiscreteSignal(5, "other", "altro")
        val file = PidDefinitionFile(
            "test", 1,
            listOf(
                PidRequestDefinition("a", "7C4", "7CC", "21", "40", 2, PidPriority.LOW, listOf(old)),
                PidRequestDefinition("b", "7E2", "7EA", "21", "C3", 3, PidPriority.HIGH, listOf(other)),
            ),
        )
        val moved = PidCandidateBuilder.buildSignal(CorrelationCandidate(2, 0.9, 0.5, -40.0, 20), "lever", "leva", "", min = -40.0, max = 87.5)

        // "7e2"/"c3" matches request b regardless of case, so b keeps its id, frames and priority.
        val merged = PidCandidateBuilder.mergeSignal(file, "7e2", "7EA", "21", "c3", 9, PidPriority.MEDIUM, "new", moved)

        // Request a held only the old "lever", so moving it out empties a and a is dropped. The 9
        // frames passed to the merge give way to b's 3.
        assertEquals(listOf("b"), merged.requests.map { it.id })
        assertEquals(3, merged.requests.single().expectedFrames)
        assertEquals(listOf(other, moved), merged.requests.single().signals)
        assertEquals(0.5, moved.scale, 0.0)
        assertEquals(2, moved.byteOffset)
    }
}
