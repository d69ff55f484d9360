package com.pelraria.hybriddash.core.render

/**
 * Glifi del tema GT3.
 *
 * Enum puro (zero Android): le icone concrete vivono in [SceneIconSet].
 */
enum class IconGlyph {
    /** Carburante. */
    FUEL,

    /** Batteria. */
    BATTERY,

    /** Termometro. */
    THERMOMETER,

    /** Fulmine. */
    BOLT,

    /** Quadrante. */
    GAUGE,

    /** Percorso. */
    ROUTE,

    /** Flusso d'aria. */
    AIRFLOW,

    /** Motore termico. */
    ENGINE,
}
