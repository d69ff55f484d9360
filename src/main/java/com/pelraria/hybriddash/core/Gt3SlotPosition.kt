/*
 * Maps each of the 19 on-screen boxes of the GT3 scene to one field of Gt3Slots, so callers can
 * address a box through an enum value instead of naming the field directly. Each constant
 * overrides both abstract methods: leggi reads its own field, and applica builds a new Gt3Slots
 * through copy with only that field replaced. Code that edits the layout can therefore read a
 * position, swap in another SceneValue and keep the returned object, without knowing which field
 * sits behind the box. The descrizione function supplies the label for the box, taken either from
 * a string resource or from the literal text.
 */
package com.pelraria.hybriddash.core

import android.content.Context

/**
 * Identifica un RIQUADRO fisico della scena GT3.
 *
 * 19 posizioni:
 *  · 10 riquadri telemetria (TOP_RIGHT, LEFT_1..LEFT_4, LEFT_BRAKE,
 *                            RIGHT_1, RIGHT_2, RIGHT_EXTRA, RIGHT_EV)
 *  · 2 riquadri rossi       (RIGHT_3, RIGHT_4)
 *  · 7 badge                (PILL_1..PILL_7)
 *
 * [leggi] restituisce il valore mostrato in quella posizione, [applica]
 * restituisce una copia degli slot con il valore sostituito in quella posizione.
 */
enum class Gt3SlotPosition(val descrizione: String, val descrizioneRes: Int = 0) {
    // === Riquadri telemetria ===
    TOP_RIGHT("in alto a destra (default consumo medio)") {
        // Each constant ties leggi and applica to the same Gt3Slots field, and the two must stay
        // matched. If applica wrote left1 while leggi read topRight, a value set in one box would
        // read back from another.
        override fun leggi(slots: Gt3Slots)                           = slots.topRight
        // copy leaves the receiver's other fields as they are and returns a new object, so the
        // caller must keep the returned Gt3Slots or the change is lost.
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(topRight = value)
    },
    LEFT_1("blocco sinistro 1, alto sx (default carica %)") {
        override fun leggi(slots: Gt3Slots)                           = slots.left1
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(left1 = value)
    },
    LEFT_2("blocco sinistro 2, alto dx (default potenza kW)") {
        override fun leggi(slots: Gt3Slots)                           = slots.left2
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(left2 = value)
    },
    LEFT_3("blocco sinistro 3, basso sx (default tensione HV)") {
        override fun leggi(slots: Gt3Slots)                           = slots.left3
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(left3 = value)
    },
    LEFT_4("blocco sinistro 4, basso dx (default corrente HV)") {
        override fun leggi(slots: Gt3Slots)                           = slots.left4
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(left4 = value)
    },
    LEFT_BRAKE("riquadro freni sinistro (default pressione freni)") {
        override fun leggi(slots: Gt3Slots)                           = slots.leftBrake
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(leftBrake = value)
    },
    RIGHT_1("blocco destro 1, alto sx (default consumo istantaneo)") {
        override fun leggi(slots: Gt3Slots)                           = slots.right1
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(right1 = value)
    },
    RIGHT_2("blocco destro 2, alto dx (default distanza)") {
        override fun leggi(slots: Gt3Slots)                           = slots.right2
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(right2 = value)
    },
    /**
     * RIGHT_EXTRA and RIGHT_EV are the lower two boxes of the right block, while RIGHT_3 and
     * RIGHT_4 below are the red boxes. The fields follow the constant names, not the order of the
     * boxes on screen.
     */
    RIGHT_EXTRA("blocco destro 3, basso sx (default ventola batteria)") {
        override fun leggi(slots: Gt3Slots)                           = slots.rightExtra
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(rightExtra = value)
    },
    RIGHT_EV("blocco destro 4, basso dx (default temp. batteria HV)") {
        override fun leggi(slots: Gt3Slots)                           = slots.rightEv
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(rightEv = value)
    },

    // === Riquadri rossi ===
    RIGHT_3("riquadro rosso sx (default temp. liquido)") {
        // The red boxes use the same read and copy pair as the telemetry boxes, so the code treats
        // them no differently from any other slot.
        override fun leggi(slots: Gt3Slots)                           = slots.right3
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(right3 = value)
    },
    RIGHT_4("riquadro rosso dx (default temp. olio)") {
        override fun leggi(slots: Gt3Slots)                           = slots.right4
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(right4 = value)
    },

    // === 7 badge ===
    PILL_1("badge 1 arancione (default quota EV%)") {
        // The badges follow the same pattern. PILL_1 through PILL_7 map one to one onto pill1
        // through pill7.
        override fun leggi(slots: Gt3Slots)                           = slots.pill1
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill1 = value)
    },
    PILL_2("badge 2 bianco (default giri motore)") {
        override fun leggi(slots: Gt3Slots)                           = slots.pill2
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill2 = value)
    },
    PILL_3("badge 3 ciano (default potenza termica)") {
        override fun leggi(slots: Gt3Slots)                           = slots.pill3
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill3 = value)
    },
    PILL_4("badge 4 viola (default portata aria)") {
        override fun leggi(slots: Gt3Slots)                           = slots.pill4
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill4 = value)
    },
    PILL_5("badge 5 verde (default temp. ambiente)") {
        override fun leggi(slots: Gt3Slots)                           = slots.pill5
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill5 = value)
    },
    PILL_6("badge 6 giallo (default 12V)") {
        override fun leggi(slots: Gt3Slots)                           = slots.pill6
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill6 = value)
    },
    PILL_7("badge 7 magenta (default temp. catalizzatore)") {
        override fun leggi(slots: Gt3Slots)                           = slots.pill7
        override fun applica(slots: Gt3Slots, value: SceneValue)      = slots.copy(pill7 = value)
    };

    /**
     * Returns the value currently assigned to this position, with no fallback, since each constant
     * returns its own field directly.
     */
    abstract fun leggi(slots: Gt3Slots): SceneValue
    /**
     * Replaces only this position's value. Calling it twice with the same value gives equal
     * results, so repeated edits to one box are harmless.
     */
    abstract fun applica(slots: Gt3Slots, value: SceneValue): Gt3Slots

    /**
     * A descrizioneRes of 0 means no string resource is set, and the Italian literal is returned
     * instead. No constant here passes a resource id, so each call takes the literal branch and
     * the Context goes unused.
     */
    fun descrizione(context: Context): String =
        if (descrizioneRes != 0) context.getString(descrizioneRes) else descrizione
}
