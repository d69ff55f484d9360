package com.pelraria.hybriddash.core.render

/**
 * Colore d'accento di una sezione densa (elettrico / termico).
 */
enum class DenseAccent {
    /**
     * Accent for the electric section.
     */
    ELETTRICO,
    /**
     * Accent for the combustion engine section.
     */
    TERMICO,
}
