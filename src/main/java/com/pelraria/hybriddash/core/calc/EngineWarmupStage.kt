package com.pelraria.hybriddash.core.calc

/**
 * Stadi di warm-up del motore, in ordine di progressione (S0 → S4).
 */
enum class EngineWarmupStage(val label: String) {
    /**
     * Declaration order is the progression order, so ordinal comparisons follow it.
     */
    S0("S0"),

    S1A("S1a"),

    S1B("S1b"),

    S2("S2"),

    S3("S3"),

    S4("S4");
}
