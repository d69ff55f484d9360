package com.pelraria.hybriddash.ui.discovery

/** Kind of reference signal. */
enum class ReferenceKind {

    /** Vehicle speed. */
    SPEED,

    /** Engine RPM. */
    RPM,

    /** A reference imported by the user. */
    IMPORTED,
}
