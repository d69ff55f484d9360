package com.pelraria.hybriddash.core.render

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round

/**
 * Aritmetica della griglia di pixel: coordinate, spessori e dimensioni si arrotondano
 * all'intero prima di essere disegnati.
 */
object PixelGrid {
    /** Spessore di tratto arrotondato, minimo 1px. */
    fun strokeWidth(raw: Float): Float = max(1f, round(raw))

    /**
     * Centro di un tratto allineato alla griglia: su un intero se lo spessore è pari,
     * a metà pixel se dispari, così il tratto copre pixel interi.
     */
    fun strokeCenter(raw: Float, strokeWidth: Float): Float =
        if (round(strokeWidth).toInt() % 2 == 0) round(raw) else floor(raw) + 0.5f

    /** Bordo di un rettangolo/coordinata allineato alla griglia. */
    fun edge(raw: Float): Float = round(raw)

    /** Dimensione del testo arrotondata, minimo 1px. */
    fun textSize(raw: Float): Float = max(1f, round(raw))

    /** Ancora del testo arrotondata all'intero. */
    fun anchor(raw: Float): Float = round(raw)
}
