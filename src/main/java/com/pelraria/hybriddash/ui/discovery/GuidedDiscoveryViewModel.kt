package com.pelraria.hybriddash.ui.discovery

/**
 * The only displayed target, if it has exactly one candidate and that candidate has at least
 * [minDistinctValues] distinct values; null otherwise.
 */
fun selectSingleClearCandidate(
    results: List<GuidedDiscoveryViewModel.TargetCandidates>,
    minDistinctValues: Int,
): GuidedDiscoveryViewModel.TargetCandidates? {
    // More than one target, or none, gives null.
    val shown = results.singleOrNull() ?: return null
    if (shown.candidates.size != 1) return null
    val top = shown.candidates.single()
    return if (top.distinctValues >= minDistinctValues) shown else null
}
