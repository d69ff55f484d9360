package com.pelraria.hybriddash.core

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * La mappa dei parametri del dettaglio scena ammessi per il gruppo attivo,
 * "full" o "free".
 *
 * Un valore che il gruppo non ammette non viene mostrato: orDefault lo
 * sostituisce con il default o, se neanche quello è ammesso, con FREE_FALLBACK.
 */
@Singleton
class SceneValueCatalog(val isFull: Boolean) {

    /**
     * Hilt uses this constructor; the group comes from a boolean resource and never changes
     * afterwards.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        isFull = context.resources.getBoolean(R.bool.config_full_scene_catalog)
    )

    /** I parametri offerti nella scelta degli slot, filtrati per gruppo. */
    val selectable: List<SceneValue> = SceneValue.SELEZIONABILI.filter { isAllowed(it) }

    /** Il vuoto è sempre ammesso, qualunque sia il gruppo. */
    fun isAllowed(value: SceneValue): Boolean =
        isFull || value == SceneValue.VUOTO || value in FREE_VALUES

    /**
     * Checked in order: the value itself, then the default, then FREE_FALLBACK. FREE_FALLBACK is
     * in FREE_VALUES, so the result is always allowed.
     */
    fun orDefault(value: SceneValue, default: SceneValue): SceneValue = when {
        isAllowed(value) -> value
        isAllowed(default) -> default
        else -> FREE_FALLBACK
    }

    companion object {
        /** Il sottoinsieme che esiste per il gruppo "free". Il vuoto ci sta
         *  senza essere elencato: vedi isAllowed. */
        val FREE_VALUES: Set<SceneValue> = setOf(
            SceneValue.CONSUMO_ISTANTANEO,
            SceneValue.MEDIA_VIAGGIO,
            SceneValue.CARICA,
            SceneValue.POTENZA_BATTERIA,
            SceneValue.STATO_MOTORE,
            SceneValue.DISTANZA,
            SceneValue.PERCENTUALE_EV,
            SceneValue.TEMPERATURA_MOTORE,
            SceneValue.GIRI,
            SceneValue.POTENZA_TERMICA,
            SceneValue.TEMPERATURA_BATTERIA,
            SceneValue.TEMPERATURA_AMBIENTE
        )

        /** Dove atterra, nel gruppo "free", un valore non ammesso quando
         *  neanche il default lo è. */
        val FREE_FALLBACK: SceneValue = SceneValue.DISTANZA
    }
}
