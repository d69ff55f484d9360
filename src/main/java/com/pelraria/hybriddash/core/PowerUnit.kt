package com.pelraria.hybriddash.core

// Ogni unità porta con sé l'etichetta e il fattore di conversione da kW.
enum class PowerUnit(val label: String, val perKilowatt: Double) {
    KILOWATT("kW", 1.0),
    /**
     * Metric horsepower per kW: 1 kW / 0.73549875 kW ≈ 1.3596 CV, so 100 kW ≈ 136 CV.
     */
    HORSEPOWER("CV", 1.3596216173039044),
}
