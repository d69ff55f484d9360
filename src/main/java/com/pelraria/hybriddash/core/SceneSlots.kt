package com.pelraria.hybriddash.core

/**
 * La composizione dei numeri attorno al grafico, così come la sceglie l'utente:
 * i quattro slot della colonna, la fascia, il sesto e il settimo valore.
 */
data class SceneSlots(
    val primo: SceneValue = SceneValue.STATO_MOTORE,
    val secondo: SceneValue = SceneValue.CONSUMO_ISTANTANEO,
    val terzo: SceneValue = SceneValue.CARICA,
    val quarto: SceneValue = SceneValue.TEMPERATURA_BATTERIA,
    /** Il valore che, a grafico spento, sta in alto a sinistra. */
    val fascia: SceneValue = SceneValue.TEMPERATURA_CATALIZZATORE,
    /** La temperatura accanto alla fascia: si vede sempre. */
    val sesto: SceneValue = SceneValue.TEMPERATURA_MOTORE,
    /** Il numero in cima al bordo destro della fascia di riepilogo. */
    val settimo: SceneValue = SceneValue.TEMPERATURA_AMBIENTE
) {
    /**
     * Built fresh on each read, always in order primo, secondo, terzo, quarto.
     */
    val colonna: List<SceneValue> get() = listOf(primo, secondo, terzo, quarto)

    companion object {
        val DEFAULT = SceneSlots()

        /** La composizione iniziale quando il catalogo è completo. */
        val PRO_DEFAULT = SceneSlots(
            primo = SceneValue.CONSUMO_ISTANTANEO,
            secondo = SceneValue.POTENZA_TERMICA,
            terzo = SceneValue.TEMPERATURA_BATTERIA,
            quarto = SceneValue.CARICA
        )

        // Picks the starting layout from the catalog group, e.g. SceneValueCatalog.isFull.
        fun defaultFor(isFull: Boolean): SceneSlots = if (isFull) PRO_DEFAULT else DEFAULT
    }
}
