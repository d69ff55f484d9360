/*
 * Finds byte offsets whose value holds steady within each step but differs between steps. analyze
 * keeps the steps that have samples and scans each offset up to the shortest message. candidateAt
 * takes each step's most frequent byte and rejects the offset if any step falls below the
 * stability threshold, if it breaks a same-value group, or if it shows only one value.
 */
package com.pelraria.hybriddash.core.discovery

object DiscreteSignalAnalyzer {

    private const val DEFAULT_MIN_STABILITY = 0.80

    fun analyze(
        samplesByStep: Map<String, List<List<Int>>>,
        sameValueGroups: List<Set<String>> = emptyList(),
        minStability: Double = DEFAULT_MIN_STABILITY,
    ): List<DiscreteCandidate> {
        val steps = samplesByStep.filterValues { it.isNotEmpty() }
        // At least two non-empty steps are needed to tell values apart.
        if (steps.size < 2) return emptyList()
        // Scanning stops at the shortest message, so it[offset] never goes out of range.
        val minLength = steps.values.flatMap { messages -> messages.map { it.size } }.minOf { it }

        // Offsets with the most distinct values come first, then the highest stability, then the
        // lowest offset.
        return (0 until minLength).mapNotNull { offset ->
            candidateAt(offset, steps, sameValueGroups, minStability)
        }.sortedWith(
            compareByDescending<DiscreteCandidate> { it.distinctValues }
                .thenByDescending { it.stability }
                .thenBy { it.byteOffset },
        )
    }

    private fun candidateAt(
        offset: Int,
        steps: Map<String, List<List<Int>>>,
        sameValueGroups: List<Set<String>>,
        minStability: Double,
    ): DiscreteCandidate? {
        val valuePerStep = LinkedHashMap<String, Int>()
        // The candidate reports the minimum stability over all steps.
        var worstStability = 1.0
        for ((step, messages) in steps) {
            val counts = messages.groupingBy { it[offset] }.eachCount()
            val (mode, count) = counts.maxByOrNull { it.value } ?: return null
            // For example, if 8 of 10 messages share the mode, stability is 0.8, which still
            // passes the default threshold because the check is strictly less-than.
            val stability = count.toDouble() / messages.size
            if (stability < minStability) return null
            valuePerStep[step] = mode
            if (stability < worstStability) worstStability = stability
        }

        // Steps within one group must all land on the same value.
        for (group in sameValueGroups) {
            // Group members with no value, such as steps that had no samples, are ignored.
            val values = group.mapNotNull { valuePerStep[it] }
            if (values.toSet().size > 1) return null
        }

        val distinct = valuePerStep.values.toSet().size
        // One single value everywhere is not a discrete signal.
        if (distinct < 2) return null
        return DiscreteCandidate(offset, valuePerStep, worstStability, distinct)
    }
}
