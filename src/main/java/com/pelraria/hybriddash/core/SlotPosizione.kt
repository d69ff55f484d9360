/*
 * Links each on-screen position to one field of SceneSlots: each constant reads its field in leggi
 * and, in applica, returns a copy with only that field replaced, leaving the passed slots
 * unchanged. The descrizione string holds a built-in text, while descrizioneRes and
 * descrizione(context) give the label in the device's language. A caller can read a slot, offer a
 * new value and write it back without knowing which field sits behind the position.
 */
package com.pelraria.hybriddash.core

import android.content.Context

/**
 * Le posizioni che lo schermo sa dare a un valore.
 *
 * Ognuna porta due pezzi: come si legge e si scrive (leggi + applica, su
 * SceneSlots) e che voce ha nel menù.
 */
enum class SlotPosizione(val descrizione: String, val descrizioneRes: Int = R.string.slot_pos_primo) {
    PRIMO("primo slot, in alto", R.string.slot_pos_primo) {
        override fun leggi(slots: SceneSlots) = slots.primo
        // copy keeps the other six fields, so applica(s, leggi(s)) yields slots equal to s.
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(primo = value)
    },
    SECONDO("secondo slot", R.string.slot_pos_secondo) {
        override fun leggi(slots: SceneSlots) = slots.secondo
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(secondo = value)
    },
    TERZO("terzo slot", R.string.slot_pos_terzo) {
        override fun leggi(slots: SceneSlots) = slots.terzo
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(terzo = value)
    },
    QUARTO("quarto slot, in basso", R.string.slot_pos_quarto) {
        override fun leggi(slots: SceneSlots) = slots.quarto
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(quarto = value)
    },
    FASCIA("fascia in alto a sinistra (solo a grafico spento)", R.string.slot_pos_fascia) {
        override fun leggi(slots: SceneSlots) = slots.fascia
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(fascia = value)
    },
    SESTO("temperatura (sempre visibile, accanto alla fascia)", R.string.slot_pos_sesto) {
        override fun leggi(slots: SceneSlots) = slots.sesto
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(sesto = value)
    },
    SETTIMO("bordo destro della fascia di riepilogo, in cima", R.string.slot_pos_settimo) {
        override fun leggi(slots: SceneSlots) = slots.settimo
        override fun applica(slots: SceneSlots, value: SceneValue) = slots.copy(settimo = value)
    };

    /** La descrizione nella lingua del dispositivo. */
    fun descrizione(context: Context): String = context.getString(descrizioneRes)

    /**
     * For each constant, leggi and applica must use the same field, or a choice made for one
     * position would land in another.
     */
    abstract fun leggi(slots: SceneSlots): SceneValue
    abstract fun applica(slots: SceneSlots, value: SceneValue): SceneSlots
}
