package com.pelraria.hybriddash.core.render

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.pelraria.hybriddash.core.R

/**
 * Il set di drawable della scena, caricato dalle risorse a runtime.
 */
class SceneIconSet private constructor(private val drawables: Map<IconGlyph, Drawable>) {

    /**
     * Returns null for any glyph that failed to load, and always for EMPTY. Callers must handle a
     * missing icon.
     */
    fun get(glyph: IconGlyph): Drawable? = drawables[glyph]

    companion object {
        /** La risorsa drawable di [glyph]. */
        fun resId(glyph: IconGlyph): Int = RESOURCES.getValue(glyph)

        /** Set vuoto, senza alcuna icona. */
        val EMPTY = SceneIconSet(emptyMap())

        private val RESOURCES = mapOf(
            IconGlyph.FUEL to R.drawable.ic_fuel,
            IconGlyph.BATTERY to R.drawable.ic_battery,
            IconGlyph.THERMOMETER to R.drawable.ic_thermometer,
            IconGlyph.BOLT to R.drawable.ic_bolt,
            IconGlyph.GAUGE to R.drawable.ic_gauge,
            IconGlyph.ROUTE to R.drawable.ic_route,
            IconGlyph.AIRFLOW to R.drawable.ic_airflow,
            IconGlyph.ENGINE to R.drawable.ic_engine,
        )

        /**
         * mutate() gives each drawable its own state, so tinting or alpha set here does not leak
         * to other users of the same resource. A thrown error or a null drawable just leaves that
         * glyph out of the map.
         */
        fun load(context: Context): SceneIconSet = SceneIconSet(
            RESOURCES.mapNotNull { (glyph, resId) ->
                // Una singola risorsa rotta viene saltata invece di far fallire il caricamento.
                runCatching { ContextCompat.getDrawable(context, resId)?.mutate() }
                    .getOrNull()?.let { glyph to it }
            }.toMap(),
        )
    }
}
