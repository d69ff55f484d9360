/*
 * Holds the six scene values shown on the second grid page, each slot with its own default.
 */
package com.pelraria.hybriddash.core

data class GridPage2Slots(
    val slot1: SceneValue = SceneValue.GIRI,
    val slot2: SceneValue = SceneValue.POTENZA_BATTERIA,
    val slot3: SceneValue = SceneValue.POTENZA_TERMICA,
    val slot4: SceneValue = SceneValue.PERCENTUALE_EV,
    val slot5: SceneValue = SceneValue.DISTANZA,
    val slot6: SceneValue = SceneValue.MEDIA_VIAGGIO
) {
    /**
     * Rebuilt on every access, in order slot1 through slot6.
     */
    val list: List<SceneValue> get() = listOf(slot1, slot2, slot3, slot4, slot5, slot6)

    companion object {
        val DEFAULT = GridPage2Slots()
    }
}
