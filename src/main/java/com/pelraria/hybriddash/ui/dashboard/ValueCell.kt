package com.pelraria.hybriddash.ui.dashboard

/** Etichetta, valore (anche assente) e icona opzionale di una cella del dashboard. */
internal data class ValueCell(
    val label: String,
    val value: String?,
    val icon: TileIcon? = null,
)
