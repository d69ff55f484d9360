package com.pelraria.hybriddash.core

// Known vehicle models with their display labels.
enum class VehicleModel(val label: String) {
    /**
     * The label is the display text; the constant name is the stable identifier.
     */
    CHR("C-HR"),
    YARIS("Yaris"),
    YARIS_CROSS("Yaris Cross"),
    COROLLA("Corolla"),
    COROLLA_CROSS("Corolla Cross"),
    RAV4("RAV4"),
}
