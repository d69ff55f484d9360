package com.pelraria.hybriddash.core

/**
 * La "composizione della UI" della sonda di viaggio: qualsiasi dato puo'
 * essere assegnato a qualsiasi slot.
 *
 * Ogni slot e' un [SceneValue] indipendente dagli altri; i valori di default
 * definiscono il layout iniziale.
 */
data class Gt3Slots(
    val topRight: SceneValue = SceneValue.MEDIA_VIAGGIO,
    val left1: SceneValue = SceneValue.CARICA,
    val left2: SceneValue = SceneValue.POTENZA_BATTERIA,
    val left3: SceneValue = SceneValue.TENSIONE_BATTERIA_HV,
    val left4: SceneValue = SceneValue.CORRENTE_BATTERIA_HV,
    val leftBrake: SceneValue = SceneValue.PRESSIONE_FRENI,
    val right1: SceneValue = SceneValue.CONSUMO_ISTANTANEO,
    val right2: SceneValue = SceneValue.DISTANZA,
    val rightExtra: SceneValue = SceneValue.VENTOLA_BATTERIA,
    val rightEv: SceneValue = SceneValue.TEMPERATURA_BATTERIA,
    val right3: SceneValue = SceneValue.TEMPERATURA_MOTORE,
    val right4: SceneValue = SceneValue.TEMPERATURA_OLIO,
    val pill1: SceneValue = SceneValue.PERCENTUALE_EV,
    val pill2: SceneValue = SceneValue.GIRI,
    val pill3: SceneValue = SceneValue.POTENZA_TERMICA,
    val pill4: SceneValue = SceneValue.ARIA,
    val pill5: SceneValue = SceneValue.TEMPERATURA_AMBIENTE,
    val pill6: SceneValue = SceneValue.TENSIONE_12V,
    val pill7: SceneValue = SceneValue.TEMPERATURA_CATALIZZATORE,
) {
    /**
     * Sharing one instance lets callers reset to the initial layout without restating all nineteen
     * slot assignments.
     */
    companion object {
        /**
         * Built from every constructor default, so as a data class it compares equal to any layout
         * whose slots all still hold the defaults. A slot can be reassigned with copy without
         * touching the others.
         */
        val DEFAULT: Gt3Slots = Gt3Slots()
    }
}
