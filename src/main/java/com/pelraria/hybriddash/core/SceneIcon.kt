package com.pelraria.hybriddash.core

/**
 * Famiglia di icona da affiancare a un parametro.
 */
enum class SceneIcon {
    /**
     * Declaration order fixes each ordinal, so inserting entries shifts later ones.
     */
    NESSUNA,
    CARBURANTE,
    BATTERIA,
    TERMOMETRO,
    ELETTRICO,
    GIRI,
    DISTANZA,
    MOTORE
}
