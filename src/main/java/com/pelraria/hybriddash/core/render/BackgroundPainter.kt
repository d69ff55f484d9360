package com.pelraria.hybriddash.core.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF

import com.pelraria.hybriddash.core.ui.ChrTheme

/**
 * Disegna lo sfondo della dashboard: il colore scuro uniforme più, se presente, l'impronta della
 * vettura quasi invisibile.
 *
 * Pre-rasterizza l'intero sfondo in un bitmap di cache, ricostruito solo al cambio di dimensioni,
 * tema o impronta. A ogni fotogramma esegue un singolo drawBitmap, e resta una decorazione di
 * fondo a costo quasi nullo.
 */
class BackgroundPainter {

	private var cache: Bitmap? = null
	private var cachedWidth = 0
	private var cachedHeight = 0
	private var cachedTheme: ChrTheme? = null
	private var cachedMark: Bitmap? = null

	private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
	private val markDestination = RectF()
	private var appliedTint = 0 // ultima tinta applicata alla maschera, riusata tra una ricostruzione e l'altra

	fun draw(canvas: Canvas, width: Int, height: Int, mark: Bitmap?, theme: ChrTheme) {
		// A zero or negative size would make createBitmap throw, so no cache is built and nothing
		// is drawn.
		if (width <= 0 || height <= 0) return
		val current = cache
		if (
			current == null ||
			width != cachedWidth || height != cachedHeight ||
			theme != cachedTheme || mark !== cachedMark
		) {
			// Recycling before replacing frees the old pixels at once; draw must be the only owner
			// of cache, since a caller holding the old bitmap would get a recycled one.
			cache?.recycle()
			cache = build(width, height, mark, theme)
			cachedWidth = width
			cachedHeight = height
			cachedTheme = theme
			cachedMark = mark
		}
		cache?.let { canvas.drawBitmap(it, 0f, 0f, null) }
	}

	private fun build(width: Int, height: Int, mark: Bitmap?, theme: ChrTheme): Bitmap {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		canvas.drawColor(theme.deepBackground)
		if (mark != null) drawMark(canvas, mark, width, height, theme)
		return bitmap
	}

	private fun drawMark(canvas: Canvas, mark: Bitmap, width: Int, height: Int, theme: ChrTheme) {
		// An empty mark would divide by zero in the scale, so it is skipped and only the
		// background colour remains.
		if (mark.width <= 0 || mark.height <= 0) return
		// Scala proporzionale all'immagine, mai oltre lo spazio disponibile per lasciare un bordo.
		val scale = minOf(
			width.toFloat() * MARK_WIDTH_FRACTION / mark.width,
			height.toFloat() * MARK_HEIGHT_FRACTION / mark.height,
		)
		// Example: a 1920×720 area and a 1000×500 mark give scale = min(1766.4/1000, 662.4/500) =
		// 1.3248, so 1324.8×662.4 centred with the height as the limit.
		val drawWidth = mark.width * scale
		val drawHeight = mark.height * scale
		markDestination.set(
			(width - drawWidth) / 2f,
			(height - drawHeight) / 2f,
			(width + drawWidth) / 2f,
			(height + drawHeight) / 2f,
		)

		// appliedTint starts at 0, so a carLine of exactly 0 never installs the SRC_IN filter and
		// the mark is drawn with its own colours.
		if (appliedTint != theme.carLine) {
			appliedTint = theme.carLine
			markPaint.colorFilter = PorterDuffColorFilter(theme.carLine, PorterDuff.Mode.SRC_IN)
		}
		// Opacità dell'impronta: scura leggermente più evidente di quella chiara.
		markPaint.alpha = if (theme.isDark) MARK_ALPHA_DARK else MARK_ALPHA_LIGHT

		// Mantiene il canale alfa dell'immagine sovrapponendo il colore al suo interno (SRC_IN).
		canvas.drawBitmap(mark, null, markDestination, markPaint)
	}

	private companion object {
		// Dimensioni dell'impronta: frazione della larghezza e dell'altezza disponibili, così da
		// centrarla lasciando un bordo scuro su ogni lato.
		const val MARK_WIDTH_FRACTION = 0.92f
		const val MARK_HEIGHT_FRACTION = 0.92f
		// Opacità dell'impronta, per tema.
		const val MARK_ALPHA_DARK = 18   // tema scuro
		const val MARK_ALPHA_LIGHT = 13  // tema chiaro
	}
}
