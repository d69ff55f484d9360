package com.pelraria.hybriddash.core

/**
 * Size and density of the car screen last seen, and when; [seenAtMillis] 0 means never seen.
 */
data class CarScreenMetrics(
    val width: Int = 0,
    val height: Int = 0,
    val dpi: Int = 0,
    val seenAtMillis: Long = 0L,
)
