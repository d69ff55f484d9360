package com.pelraria.hybriddash.obd.scheduler

/**
 * Priorità di polling di una chiave OBD, dalla più frequente alla meno frequente.
 */
enum class PollPriority {
    /** Sondata più spesso di tutte. */
    FAST,

    /** Dinamica ma un po' meno urgente di [FAST]. */
    HIGH,

    /** Semi-dinamica: intervallo più lungo, allungabile sotto degrado. */
    MEDIUM,

    /** Sondata solo ogni tanto. */
    LOW,
}
