/*
 * Holds one byte offset's mode per step, its worst stability and its distinct-value count.
 */
package com.pelraria.hybriddash.core.discovery

data class DiscreteCandidate(
    val byteOffset: Int,
    val valuePerStep: Map<String, Int>,
    val stability: Double,
    val distinctValues: Int,
)
