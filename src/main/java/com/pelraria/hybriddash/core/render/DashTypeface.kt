package com.pelraria.hybriddash.core.render

import android.content.Context
import android.graphics.Typeface

import com.pelraria.hybriddash.core.R

/**
 * Carattere variabile della dashboard, con le impostazioni di variazione per numeri, etichette e
 * piè di pagina. Se il font non si carica si usa Typeface.DEFAULT.
 */
object DashTypeface {
	/**
	 * Screens this tall or less can use the LOW_RES variations.
	 */
	const val LOW_RESOLUTION_HEIGHT_PX = 540

	/**
	 * Variation strings follow the font-variation-settings syntax, with axis tags and values.
	 */
	const val NUMBER_VARIATION = "'wght' 620, 'wdth' 118"
	const val LABEL_VARIATION = "'wght' 450, 'wdth' 84"
	const val FOOTER_VARIATION = "'wght' 520, 'wdth' 88"

	// Varianti più marcate per gli schermi a bassa risoluzione.
	const val LABEL_VARIATION_LOW_RES = "'wght' 500, 'wdth' 98"
	const val FOOTER_VARIATION_LOW_RES = "'wght' 560, 'wdth' 100"

	@Volatile
	private var cached: Typeface? = null

	fun load(context: Context): Typeface = cached ?: synchronized(this) {
		cached ?: run {
			// Any failure, such as a missing font resource, falls back to Typeface.DEFAULT, and
			// that fallback is cached too, so no retry happens.
			val loaded = runCatching { context.resources.getFont(R.font.archivo_variable) }
				.getOrDefault(Typeface.DEFAULT)
			cached = loaded
			loaded
		}
	}
}
