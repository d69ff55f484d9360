package com.pelraria.hybriddash.core.discovery

// Un byte del PID che correla col valore di riferimento. La formula
// candidata (slope/offset) e' data-driven.
data class CorrelationCandidate(
    val byteOffset: Int,
    val correlation: Double,
    val estimatedScale: Double,
    val estimatedOffset: Double,
    val sampleCount: Int,
)
