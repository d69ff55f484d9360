package com.pelraria.hybriddash.core.discovery

import androidx.annotation.StringRes

/**
 * Uno script nominato della scoperta guidata.
 *
 * [sameValueGroups]: gruppi di id-passo che devono restituire lo stesso valore
 * (ad esempio P prima e P dopo il giro della leva).
 *
 * [relevantEcus]: ECU a cui limitare la ricerca; null = tutte.
 */
data class NamedScript(
    val name: String,
    val steps: List<GuidedStep>,
    val sameValueGroups: List<Set<String>> = emptyList(),
    val defaultSignalId: String = "",
    val defaultSignalLabel: String = "",
    /** Numero minimo di valori distinti che il segnale deve assumere. */
    val minDistinctValues: Int = 2,
    val relevantEcus: Set<String>? = null,
    /** Stringa localizzata del nome; 0 = [name] è il fallback. */
    @StringRes val nameRes: Int = 0,
)
