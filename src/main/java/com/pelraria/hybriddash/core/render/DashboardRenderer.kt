/*
 * Chooses the dense-scene section grid by column count and draws each dashboard frame onto a
 * Canvas. draw first settles the content rectangle, from area or the whole surface, and the label
 * font variation for the resolution. It then dispatches on the scene: GR_GT3 fills a flat colour
 * and hands off to the GT3 renderer, while COMPACT and DENSE paint the cached background and then
 * their own layout. Overlays are drawn last, over every scene. The paints and the content Rect are
 * mutable state shared by all helpers, so each helper sets colour, alignment and size before it
 * draws. denseMaxScrollY reads the slots stored by the last draw call.
 */
package com.pelraria.hybriddash.core.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.Gt3Slots
import com.pelraria.hybriddash.core.SceneIcon
import com.pelraria.hybriddash.core.SceneSlots
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.ui.ChrTheme
import com.pelraria.hybriddash.obd.ConnectionState
import kotlin.math.floor

/** Griglia sezioni della scena dense per quattro o più colonne. */
val DENSE_SECTIONS: List<DenseSection> = listOf(
	DenseSection(
		"viaggio",
		null,
		listOf(
			SceneValue.MEDIA_VIAGGIO,
			SceneValue.PERCENTUALE_EV,
			SceneValue.DISTANZA,
			SceneValue.CONSUMO_ISTANTANEO,
		),
	),
	DenseSection(
		"elettrico",
		DenseAccent.ELETTRICO,
		listOf(
			SceneValue.CARICA,
			SceneValue.POTENZA_BATTERIA,
			SceneValue.TENSIONE_BATTERIA_HV,
			SceneValue.CORRENTE_BATTERIA_HV,
			SceneValue.TEMPERATURA_INVERTER,
			SceneValue.TENSIONE_12V,
			SceneValue.GIRI_MOTORE_ELETTRICO,
			SceneValue.COPPIA_MOTORE_ELETTRICO,
			SceneValue.TEMPERATURA_BATTERIA,
		),
	),
	DenseSection(
		"termico",
		DenseAccent.TERMICO,
		listOf(
			SceneValue.STATO_MOTORE,
			SceneValue.GIRI,
			SceneValue.CARICO,
			SceneValue.TEMPERATURA_MOTORE,
			SceneValue.ARIA,
			SceneValue.POTENZA_TERMICA,
			SceneValue.TEMPERATURA_OLIO,
			SceneValue.TEMPERATURA_ARIA,
			SceneValue.TEMPERATURA_AMBIENTE,
			SceneValue.FARFALLA,
			SceneValue.PEDALE,
			SceneValue.ANTICIPO,
			SceneValue.TEMPERATURA_CATALIZZATORE,
			SceneValue.PRESSIONE_FRENI,
		),
	),
)

/** Valori della scena dense che non compaiono in nessuna sezione. */
val DENSE_SLOT_ONLY: Set<SceneValue> = setOf(
	SceneValue.VENTOLA_BATTERIA,
	SceneValue.TEMPERATURA_OLIO_CAMBIO,
	SceneValue.PRESSIONE_OLIO,
	SceneValue.CARICA_MAX_AMMESSA,
	SceneValue.CARICA_MIN_AMMESSA,
	SceneValue.TEMPERATURA_BATTERIA_1,
	SceneValue.TEMPERATURA_BATTERIA_2,
	SceneValue.TEMPERATURA_BATTERIA_3,
	SceneValue.CORRENTE_12V,
	SceneValue.TEMPERATURA_12V,
	SceneValue.FRENATA_RICHIESTA,
	SceneValue.FRENATA_ESEGUITA,
	SceneValue.PRESSIONE_BENZINA_ALTA,
	SceneValue.PRESSIONE_BENZINA_OBIETTIVO,
	SceneValue.PRESSIONE_BENZINA_BASSA,
	SceneValue.MANCATE_ACCENSIONI_1,
	SceneValue.MANCATE_ACCENSIONI_2,
	SceneValue.MANCATE_ACCENSIONI_3,
	SceneValue.MANCATE_ACCENSIONI_4,
	SceneValue.MANCATE_ACCENSIONI_TOTALE,
	SceneValue.VELOCITA_RUOTA_AS,
	SceneValue.VELOCITA_RUOTA_AD,
	SceneValue.VELOCITA_RUOTA_PS,
	SceneValue.VELOCITA_RUOTA_PD,
	SceneValue.DIFFERENZA_RUOTE,
	SceneValue.TEMPERATURA_ABITACOLO,
)

/** Griglia sezioni ridotta per il layout a 3 colonne. */
val DENSE_SPLIT_SECTIONS_3_COL: List<DenseSection> = listOf(
	DenseSection(
		"viaggio",
		null,
		listOf(
			SceneValue.MEDIA_VIAGGIO,
			SceneValue.PERCENTUALE_EV,
			SceneValue.CONSUMO_ISTANTANEO,
		),
	),
	DenseSection(
		"elettrico",
		DenseAccent.ELETTRICO,
		listOf(
			SceneValue.CARICA,
			SceneValue.POTENZA_BATTERIA,
			SceneValue.TEMPERATURA_INVERTER,
			SceneValue.TENSIONE_12V,
			SceneValue.GIRI_MOTORE_ELETTRICO,
			SceneValue.COPPIA_MOTORE_ELETTRICO,
		),
	),
	DenseSection(
		"termico",
		DenseAccent.TERMICO,
		listOf(
			SceneValue.STATO_MOTORE,
			SceneValue.GIRI,
			SceneValue.CARICO,
			SceneValue.TEMPERATURA_MOTORE,
			SceneValue.POTENZA_TERMICA,
			SceneValue.TEMPERATURA_OLIO,
			SceneValue.ARIA,
			SceneValue.TEMPERATURA_ARIA,
			SceneValue.TEMPERATURA_CATALIZZATORE,
		),
	),
)

/** Griglia sezioni ridotta per il layout a 2 colonne o meno. */
val DENSE_SPLIT_SECTIONS_2_COL: List<DenseSection> = listOf(
	DenseSection(
		"viaggio",
		null,
		listOf(
			SceneValue.MEDIA_VIAGGIO,
			SceneValue.PERCENTUALE_EV,
			SceneValue.DISTANZA,
			SceneValue.CONSUMO_ISTANTANEO,
		),
	),
	DenseSection(
		"elettrico",
		DenseAccent.ELETTRICO,
		listOf(
			SceneValue.CARICA,
			SceneValue.POTENZA_BATTERIA,
			SceneValue.TEMPERATURA_INVERTER,
			SceneValue.TENSIONE_12V,
		),
	),
	DenseSection(
		"termico",
		DenseAccent.TERMICO,
		listOf(
			SceneValue.STATO_MOTORE,
			SceneValue.GIRI,
			SceneValue.TEMPERATURA_MOTORE,
			SceneValue.POTENZA_TERMICA,
		),
	),
)

/**
 * Griglia sezioni della dense per un layout a [columns] colonne.
 *
 * @param columns numero di colonne effettivo.
 */
fun denseSections(columns: Int): List<DenseSection> = when {
	// Four or more columns get the full grid. For example, a 1000 px wide area gives 1000 / 220 =
	// 4 columns in denseColumns, so all three full sections are shown.
	columns >= 4 -> DENSE_SECTIONS
	// Exactly three columns get the reduced grid; every smaller count, including zero or negative
	// values, falls through to the two-column grid.
	columns == 3 -> DENSE_SPLIT_SECTIONS_3_COL
	else -> DENSE_SPLIT_SECTIONS_2_COL
}

/** Divisione intera per eccesso, tutta in Int. */
internal fun ceilDiv(count: Int, columns: Int): Int = (count + columns - 1) / columns

/**
 * Disegna la dashboard su un [Canvas] qualsiasi (la superficie dell'auto o la vista del telefono):
 * sfondo con l'impronta della vettura, la scena scelta ([DashScene]) e gli overlay di stato.
 *
 * Le scene COMPACT e DENSE sono disegnate qui; GR_GT3 passa a [Gt3DashboardRenderer].
 */
class DashboardRenderer(
	private val typeface: Typeface = Typeface.DEFAULT,
	private val icons: SceneIconSet = SceneIconSet.EMPTY,
	private val strings: DashboardRendererStrings = DashboardRendererStrings.DEFAULT,
) {

	/**
	 * One background cache per renderer: it is rebuilt only when size, theme or mark changes
	 * between frames.
	 */
	private val background = BackgroundPainter()
	/**
	 * The GT3 renderer receives the same typeface and strings, so every scene shares one font and
	 * one set of labels.
	 */
	private val gt3 = Gt3DashboardRenderer(typeface, strings)
	private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
	private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
	/**
	 * Tabular figures ("tnum") give every digit the same advance, so a changing value does not
	 * shift its neighbours from frame to frame; the number variation is set once here and never
	 * changed.
	 */
	private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		this.typeface = typeface
		fontFeatureSettings = "tnum"
		setFontVariationSettings(DashTypeface.NUMBER_VARIATION)
	}
	/**
	 * Its font variation is reset at the start of each draw, according to whether the content area
	 * counts as low resolution.
	 */
	private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface }
	/** Il testo degli overlay ha la sua variazione: nessuno dei due paint cambia carattere a ogni fotogramma. */
	private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface }
	/**
	 * The visible rectangle of the current frame. Every helper reads it, so draw must set it
	 * before calling any of them.
	 */
	private val content = Rect()

	/** Gli slot dell'ultimo fotogramma: i valori solo-slot allungano la scena DENSE. */
	private var denseSlots = SceneSlots.DEFAULT

	/**
	 * Disegna un fotogramma.
	 *
	 * @param area la parte visibile della superficie; null vuol dire tutta la superficie.
	 * @param stale dati più vecchi della soglia di freschezza: overlay "dati non aggiornati".
	 * @param simulated dati non letti dall'auto: badge "dati simulati".
	 * @param scrollOffsetY scorrimento verticale della scena DENSE, tra 0 e [denseMaxScrollY].
	 */
	fun draw(
		canvas: Canvas,
		width: Int,
		height: Int,
		area: Rect?,
		snapshot: VehicleSnapshot,
		stale: Boolean,
		simulated: Boolean,
		units: DisplayUnits,
		showConsumptionTrend: Boolean,
		slots: SceneSlots,
		theme: ChrTheme,
		mark: Bitmap?,
		scene: DashScene,
		scrollOffsetY: Float,
		highlightFrictionBrakeBar: Boolean,
		showFrictionBrakeIcon: Boolean,
		gt3Slots: Gt3Slots = Gt3Slots.DEFAULT,
	) {
		// A zero or negative surface draws nothing at all, overlays included.
		if (width <= 0 || height <= 0) return
		if (area != null) content.set(area) else content.set(0, 0, width, height)
		// An empty visible area also skips the whole frame.
		if (content.width() <= 0 || content.height() <= 0) return
		// The threshold applies to the content height, not to the surface height: a 480 px tall
		// area uses the bolder low-resolution variations, a 720 px one does not.
		val lowRes = content.height() <= DashTypeface.LOW_RESOLUTION_HEIGHT_PX
		labelPaint.setFontVariationSettings(
			if (lowRes) DashTypeface.LABEL_VARIATION_LOW_RES else DashTypeface.LABEL_VARIATION,
		)
		// Stored so that denseMaxScrollY, which is called outside draw, measures the content with
		// the slots of the last frame.
		denseSlots = slots

		when (scene) {
			DashScene.GR_GT3 -> {
				// GT3 skips the background painter and the mark, and fills the whole canvas rather
				// than only the content area.
				canvas.drawColor(Gt3DashboardRenderer.COLOR_BG)
				gt3.draw(canvas, content, snapshot, units, gt3Slots, theme)
			}
			DashScene.COMPACT -> {
				// The background covers the full width × height surface, so the mark is centred on
				// the whole surface, not on the visible area.
				background.draw(canvas, width, height, mark, theme)
				drawCompact(canvas, snapshot, units, showConsumptionTrend, slots, theme)
				// The brake bar is drawn after the cells so that it sits over them in the strip
				// reserved at the bottom.
				drawBrakeBar(canvas, snapshot, theme, highlightFrictionBrakeBar, showFrictionBrakeIcon)
			}
			DashScene.DENSE -> {
				background.draw(canvas, width, height, mark, theme)
				drawDense(canvas, snapshot, units, slots, theme, scrollOffsetY)
			}
		}
		// Overlays come after every scene, GT3 included, so banners and the simulated badge always
		// lie on top.
		drawOverlays(canvas, snapshot, stale, simulated, theme, lowRes)
	}

	/** Quanto può scorrere la scena DENSE in [area]: mai sotto 0. */
	fun denseMaxScrollY(area: Rect): Float =
		(denseContentHeight(area.width().toFloat(), area.height().toFloat(), denseSlots) -
			area.height()).coerceAtLeast(0f)

	// --- COMPACT ---------------------------------------------------------------------------

	private fun drawCompact(
		canvas: Canvas,
		s: VehicleSnapshot,
		units: DisplayUnits,
		showTrend: Boolean,
		slots: SceneSlots,
		theme: ChrTheme,
	) {
		val x = content.left.toFloat()
		val y = content.top.toFloat()
		val w = content.width().toFloat()
		val h = content.height().toFloat()
		// The padding is 4% of the shorter side. On an 800×480 area that is PixelGrid.edge(19.2).
		val pad = PixelGrid.edge(minOf(w, h) * 0.04f)
		// Colonna dei quattro slot a sinistra, grafico e fascia di riepilogo a destra.
		val columnW = PixelGrid.edge(w * 0.34f)
		// The height left after two paddings and a bottom strip of 10% is split into four rows. On
		// a 480 px tall area with a padding near 19, each row is about (480 − 38 − 48) / 4 ≈ 98
		// px. The brake bar is drawn inside that 10% strip.
		val rowH = (h - pad * 2f - h * 0.10f) / 4f
		// Entry i of the column takes row i, each cell as wide as the column minus one padding.
		slots.colonna.forEachIndexed { i, value ->
			drawValueCell(canvas, value, s, units, theme, x + pad, y + pad + i * rowH, columnW - pad, rowH, null)
		}

		val rightX = x + columnW + pad
		// The right block starts one padding after the column and stops one padding before the
		// right edge.
		val rightW = x + w - pad - rightX
		val bandH = PixelGrid.edge(h * 0.24f)
		// Fascia di riepilogo: la fascia (solo a grafico spento) a sinistra, il sesto accanto,
		// il settimo in cima al bordo destro.
		val third = rightW / 3f
		// With the chart on, the first third of the band stays empty and the fascia slot is not
		// drawn.
		if (!showTrend) drawValueCell(canvas, slots.fascia, s, units, theme, rightX, y + pad, third, bandH, null)
		drawValueCell(canvas, slots.sesto, s, units, theme, rightX + third, y + pad, third, bandH, null)
		drawValueCell(canvas, slots.settimo, s, units, theme, rightX + third * 2f, y + pad, third, bandH, null)
		strokePaint.color = theme.surfaceLit
		strokePaint.strokeWidth = PixelGrid.strokeWidth(h * 0.004f)
		// The separator sits on the lower edge of the band, placed through PixelGrid.strokeCenter
		// for the current stroke width.
		val lineY = PixelGrid.strokeCenter(y + pad + bandH, strokePaint.strokeWidth)
		canvas.drawLine(rightX, lineY, rightX + rightW, lineY, strokePaint)

		val graphTop = y + pad * 2f + bandH
		// The bottom limit matches the one used for rowH, so the chart and the slot column end at
		// the same height.
		val graphBottom = y + h - pad - h * 0.10f
		if (showTrend) {
			drawTrend(canvas, s.consumptionHistory, units, theme, rightX, graphTop, rightW, graphBottom - graphTop)
		} else {
			// A grafico spento la velocità occupa lo spazio del grafico.
			val speed = s.speedKmh?.let { units.distance.speedFromKmh(it).toString() } ?: PLACEHOLDER
			numberPaint.color = theme.textPrimary
			numberPaint.textAlign = Paint.Align.CENTER
			// The speed is 60% of the chart height and is then shrunk by fitWidth to the width of
			// the right block.
			numberPaint.textSize = PixelGrid.textSize((graphBottom - graphTop) * 0.60f)
			fitWidth(numberPaint, speed, rightW)
			// The baseline is a quarter of the chart height above its bottom, which leaves room
			// below for the unit label.
			canvas.drawText(speed, PixelGrid.anchor(rightX + rightW / 2f), PixelGrid.anchor(graphBottom - (graphBottom - graphTop) * 0.25f), numberPaint)
			labelPaint.color = theme.textSecondary
			labelPaint.textAlign = Paint.Align.CENTER
			labelPaint.textSize = PixelGrid.textSize((graphBottom - graphTop) * 0.12f)
			// The unit label is 12% of the chart height, with its baseline 5% above the bottom,
			// under the number.
			canvas.drawText(units.distance.speedLabel, PixelGrid.anchor(rightX + rightW / 2f), PixelGrid.anchor(graphBottom - (graphBottom - graphTop) * 0.05f), labelPaint)
		}
	}

	/**
	 * Bars are scaled against the largest non-null value, already converted to the display
	 * consumption unit.
	 */
	private fun drawTrend(
		canvas: Canvas,
		history: List<Double?>,
		units: DisplayUnits,
		theme: ChrTheme,
		x: Float,
		y: Float,
		w: Float,
		h: Float,
	) {
		labelPaint.color = theme.textSecondary
		labelPaint.textAlign = Paint.Align.LEFT
		labelPaint.textSize = PixelGrid.textSize(h * 0.10f)
		val label = strings.trendLabel(units.consumption.label)
		fitWidth(labelPaint, label, w)
		canvas.drawText(label, PixelGrid.anchor(x), PixelGrid.anchor(y + h * 0.10f), labelPaint)
		val top = y + h * 0.16f
		// The bars use the area from 16% of the height down to the bottom, which is 84% of h; the
		// top part holds the label.
		val barsH = y + h - top
		fillPaint.color = theme.surface
		// The backing rectangle is drawn even when there is no history, so the chart area is
		// always visible.
		canvas.drawRect(PixelGrid.edge(x), PixelGrid.edge(top), PixelGrid.edge(x + w), PixelGrid.edge(y + h), fillPaint)
		// With an empty history only the label and the empty backing are drawn.
		if (history.isEmpty()) return
		// I bucket senza letture (null) restano vuoti.
		val values = history.map { it?.let(units.consumption::fromKmPerLiter) }
		// If every bucket is null, or the maximum is not positive, no bar is drawn; this also
		// avoids dividing by zero below.
		val max = values.filterNotNull().maxOrNull()?.takeIf { it > 0.0 } ?: return
		// The width is split among all buckets, null ones included, so each bucket keeps its
		// position even when it is empty.
		val barW = w / values.size
		values.forEachIndexed { i, v ->
			if (v == null) return@forEachIndexed
			// Example: with a maximum of 20, a value of 12 gives 0.6 and trendHigh, while 8 gives
			// 0.4 and trendLow. Negative values are clamped to 0 and give bars of no height.
			val fraction = (v / max).coerceIn(0.0, 1.0).toFloat()
			fillPaint.color = if (fraction >= 0.5f) theme.trendHigh else theme.trendLow
			val left = PixelGrid.edge(x + i * barW)
			// The right edge stops 1 px short of the next bar to leave a gap, but the bar stays at
			// least 1 px wide.
			val right = PixelGrid.edge(x + (i + 1) * barW - 1f).coerceAtLeast(left + 1f)
			// Bars grow upward from the bottom of the chart.
			canvas.drawRect(left, PixelGrid.edge(y + h - barsH * fraction), right, PixelGrid.edge(y + h), fillPaint)
		}
	}

	/**
	 * Barra della potenza della batteria in fondo alla scena; durante una frenata idraulica si
	 * colora d'accento ([highlight]) e mostra il simbolo del freno ([showIcon]).
	 */
	private fun drawBrakeBar(canvas: Canvas, s: VehicleSnapshot, theme: ChrTheme, highlight: Boolean, showIcon: Boolean) {
		val x = content.left.toFloat()
		val w = content.width().toFloat()
		val h = content.height().toFloat()
		// The bar is 5% of the height and never thinner than 2 px.
		val barH = PixelGrid.edge(h * 0.05f).coerceAtLeast(2f)
		val pad = PixelGrid.edge(minOf(w, h) * 0.04f)
		// The bar ends one padding above the bottom of the content area.
		val top = content.bottom - pad - barH
		// A null brake signal counts as no friction braking.
		val friction = s.frictionBrakeActive == true
		fillPaint.color = theme.surface
		// The track spans the full width between the paddings and is always drawn.
		canvas.drawRect(PixelGrid.edge(x + pad), top, PixelGrid.edge(x + w - pad), top + barH, fillPaint)
		val power = s.batteryPowerKw
		val mid = x + w / 2f
		// With no power reading only the empty track is shown.
		if (power != null) {
			// Trazione verso destra, rigenerazione verso sinistra, fondo scala a MAX_BAR_KW.
			val fraction = (power / MAX_BAR_KW).coerceIn(-1.0, 1.0).toFloat()
			// Negative power, which is regeneration, takes the regen colour; zero or positive
			// power takes the electric colour.
			fillPaint.color = if (fraction < 0f) theme.regenFlow else theme.electricFlow
			// Example with a 60 kW full scale: −30 kW gives −0.5, so the fill runs from the centre
			// halfway toward the left padding; 90 kW is clamped to 1 and reaches the right
			// padding.
			val end = mid + (w / 2f - pad) * fraction
			// minOf and maxOf keep left below right whatever the sign of the power.
			canvas.drawRect(PixelGrid.edge(minOf(mid, end)), top, PixelGrid.edge(maxOf(mid, end)), top + barH, fillPaint)
		}
		// The outline appears only when the snapshot reports friction braking and the caller also
		// asks for the highlight.
		if (friction && highlight) {
			strokePaint.color = theme.grAccent
			strokePaint.strokeWidth = PixelGrid.strokeWidth(barH * 0.3f)
			canvas.drawRect(PixelGrid.edge(x + pad), top, PixelGrid.edge(x + w - pad), top + barH, strokePaint)
		}
		// The icon depends on its own flag, independent of the highlight.
		if (friction && showIcon) {
			// Il simbolo del freno: un cerchio con il punto esclamativo, sopra la barra.
			val r = barH * 1.2f
			// The radius is 1.2 bar heights. The circle touches the right end of the bar, and its
			// centre sits 1.4 radii above the bar top, so its lower edge stays 0.4 r above the
			// bar.
			val cx = x + w - pad - r
			val cy = top - r * 1.4f
			strokePaint.color = theme.grAccent
			strokePaint.strokeWidth = PixelGrid.strokeWidth(r * 0.18f)
			canvas.drawCircle(cx, cy, r, strokePaint)
			labelPaint.color = theme.grAccent
			labelPaint.textAlign = Paint.Align.CENTER
			labelPaint.textSize = PixelGrid.textSize(r * 1.3f)
			// The "!" baseline sits 0.45 r below the centre so that the glyph appears roughly
			// centred in the circle.
			canvas.drawText("!", PixelGrid.anchor(cx), PixelGrid.anchor(cy + r * 0.45f), labelPaint)
		}
	}

	// --- DENSE -----------------------------------------------------------------------------

	private fun denseColumns(width: Float): Int = (width / DENSE_CELL_MIN_WIDTH_PX).toInt().coerceIn(2, 6)

	/**
	 * The row height is 16% of the shorter side, never under 56 px. On a 1280×720 area it is 115.2
	 * px, and denseColumns gives 1280 / 220 truncated = 5 columns, always clamped to 2..6.
	 */
	private fun denseRowHeight(width: Float, height: Float): Float =
		maxOf(DENSE_ROW_MIN_HEIGHT_PX, minOf(height, width) * 0.16f)

	/** Le sezioni della griglia e, in fondo e senza titolo, i valori che stanno solo negli slot. */
	private fun denseGroups(columns: Int, slots: SceneSlots): List<DenseSection> {
		// Slot-only values are collected from the column and the three band slots, keeping the
		// order of first appearance with duplicates removed.
		val slotOnly = (slots.colonna + listOf(slots.fascia, slots.sesto, slots.settimo)).filter { it in DENSE_SLOT_ONLY }.distinct()
		// They are appended after the grid as one group with an empty title.
		return if (slotOnly.isEmpty()) denseSections(columns) else denseSections(columns) + DenseSection("", null, slotOnly)
	}

	private fun denseContentHeight(width: Float, height: Float, slots: SceneSlots): Float {
		val columns = denseColumns(width)
		val rowH = denseRowHeight(width, height)
		val titleH = rowH * 0.45f
		var total = 0f
		// This must follow exactly the same stepping as drawDense, otherwise the scroll range no
		// longer matches what is drawn. Example with 4 columns and rows of 100: 45+100, 45+300 and
		// 45+400 come to 935.
		denseGroups(columns, slots).forEach { total += titleH + ceilDiv(it.values.size, columns) * rowH }
		// Half a row of bottom margin is added, so the example above totals 985.
		return total + rowH * 0.5f
	}

	private fun drawDense(
		canvas: Canvas,
		s: VehicleSnapshot,
		units: DisplayUnits,
		slots: SceneSlots,
		theme: ChrTheme,
		scrollOffsetY: Float,
	) {
		val w = content.width().toFloat()
		val h = content.height().toFloat()
		val columns = denseColumns(w)
		val rowH = denseRowHeight(w, h)
		val titleH = rowH * 0.45f
		val cellW = w / columns
		canvas.save()
		// Drawing is clipped to the content area, so scrolled rows never spill outside it; the
		// matching restore comes after the loop.
		canvas.clipRect(content)
		// Drawing starts above the top of the area by the scroll offset.
		var y = content.top - scrollOffsetY
		denseGroups(columns, slots).forEach { section ->
			val title = when (section.title) {
				"viaggio" -> strings.sectionTrip
				"elettrico" -> strings.sectionElectric
				"termico" -> strings.sectionEngine
				else -> section.title
			}
			// The untitled slot-only group falls to the else branch of the title mapping and draws
			// an empty title.
			val values = section.values
			val accentColor = when (section.accent) {
				DenseAccent.ELETTRICO -> theme.electricFlow
				DenseAccent.TERMICO -> theme.thermalFlow
				// A group with no accent, such as trip or slot-only, uses the secondary text
				// colour for its title and icons.
				null -> theme.textSecondary
			}
			labelPaint.color = accentColor
			labelPaint.textAlign = Paint.Align.LEFT
			labelPaint.textSize = PixelGrid.textSize(titleH * 0.6f)
			// The title baseline sits at 75% of the title height, indented 6% of a cell width.
			canvas.drawText(title.uppercase(), PixelGrid.anchor(content.left + cellW * 0.06f), PixelGrid.anchor(y + titleH * 0.75f), labelPaint)
			y += titleH
			values.forEachIndexed { i, value ->
				val cx = content.left + (i % columns) * cellW
				// Cells fill row by row. With 4 columns, index 5 goes to column 1 of row 1.
				val cy = y + (i / columns) * rowH
				// Only cells that lie entirely above or below the area are skipped; partly visible
				// cells are drawn and then cut by the clip.
				if (cy + rowH >= content.top && cy <= content.bottom) {
					drawValueCell(canvas, value, s, units, theme, cx, cy, cellW, rowH, accentColor)
				}
			}
			// The offset advances by whole rows, which matches denseContentHeight.
			y += ceilDiv(values.size, columns) * rowH
		}
		canvas.restore()
	}

	// --- Celle e overlay -------------------------------------------------------------------

	/** Una cella: icona e titolo in alto, valore grande, unità accanto. */
	private fun drawValueCell(
		canvas: Canvas,
		value: SceneValue,
		s: VehicleSnapshot,
		units: DisplayUnits,
		theme: ChrTheme,
		x: Float,
		y: Float,
		w: Float,
		h: Float,
		accent: Int?,
	) {
		// VUOTO leaves the cell blank: no icon, title or value.
		if (value == SceneValue.VUOTO) return
		val inset = w * 0.06f
		// The inset is 6% of the width and the title is 20% of the height.
		val labelSize = PixelGrid.textSize(h * 0.20f)
		var labelX = x + inset
		// An icon is drawn only if the value's family maps to a glyph and the icon set provides
		// it. It is a square as tall as the title, and it shifts the title right by 1.3 times its
		// size.
		value.icona.glyph()?.let(icons::get)?.let { icon ->
			val size = labelSize.toInt()
			val top = PixelGrid.edge(y + h * 0.10f).toInt()
			icon.setBounds(labelX.toInt(), top, labelX.toInt() + size, top + size)
			// The icon uses the section accent when one is given, otherwise the secondary text
			// colour.
			icon.setTint(accent ?: theme.textSecondary)
			icon.draw(canvas)
			labelX += size * 1.3f
		}
		labelPaint.color = theme.textSecondary
		labelPaint.textAlign = Paint.Align.LEFT
		labelPaint.textSize = labelSize
		val title = strings.valueTitle(value)
		// The title shrinks to whatever width is left to the right of the icon.
		fitWidth(labelPaint, title, x + w - inset - labelX)
		canvas.drawText(title, PixelGrid.anchor(labelX), PixelGrid.anchor(y + h * 0.28f), labelPaint)

		// A missing reading is shown as "--".
		val text = value.testo(s, units) ?: PLACEHOLDER
		numberPaint.color = theme.textPrimary
		numberPaint.textAlign = Paint.Align.LEFT
		numberPaint.textSize = PixelGrid.textSize(h * 0.46f)
		// The number is first fitted to 62% of the cell width, before the unit is taken into
		// account.
		var textW = fitWidth(numberPaint, text, w * 0.62f)
		// Valore e unità stanno insieme nella cella: se non ci stanno si riducono entrambi.
		val unit = strings.valueUnit(value, units)
		labelPaint.textSize = PixelGrid.textSize(h * 0.18f)
		val gap = inset * 0.5f
		// Example: in a 200 px cell with a 12 px inset the gap is 6 px, leaving 170 px. A 150 px
		// number plus a 40 px unit needs 190 px, so scale is about 0.895.
		val scale = (w - inset * 2f - gap) / (textW + labelPaint.measureText(unit))
		if (scale < 1f) {
			// Both text sizes shrink by the same factor and are rounded down.
			numberPaint.textSize = PixelGrid.textSize(floor(numberPaint.textSize * scale))
			labelPaint.textSize = PixelGrid.textSize(floor(labelPaint.textSize * scale))
			// Only the number is measured again, because the unit's position depends on the new
			// number width.
			textW = numberPaint.measureText(text)
		}
		// Number and unit share a baseline at 80% of the cell height.
		val baseline = PixelGrid.anchor(y + h * 0.80f)
		canvas.drawText(text, PixelGrid.anchor(x + inset), baseline, numberPaint)
		canvas.drawText(unit, PixelGrid.anchor(x + inset + textW + gap), baseline, labelPaint)
	}

	/** Riduce la dimensione di [paint] finché [text] non sta in [maxWidth]; restituisce la larghezza finale. */
	private fun fitWidth(paint: Paint, text: String, maxWidth: Float): Float {
		val width = paint.measureText(text)
		// Text that already fits, or has no width such as an empty string, is left unchanged.
		if (width <= maxWidth || width <= 0f) return width
		// A single proportional step, rounded down. Example: size 40, width 300 and limit 240 give
		// size 32.
		paint.textSize = PixelGrid.textSize(floor(paint.textSize * maxWidth / width))
		// The result is measured again, so the caller gets the actual width after rounding.
		return paint.measureText(text)
	}

	private fun drawOverlays(canvas: Canvas, s: VehicleSnapshot, stale: Boolean, simulated: Boolean, theme: ChrTheme, lowRes: Boolean) {
		val w = content.width().toFloat()
		val h = content.height().toFloat()
		// The overlay variation is set on every frame from the lowRes value computed in draw.
		overlayPaint.setFontVariationSettings(
			if (lowRes) DashTypeface.FOOTER_VARIATION_LOW_RES else DashTypeface.FOOTER_VARIATION,
		)
		// Licenza e prova coprono tutta la scena; gli altri stati sono una banda in alto.
		val blocking = when {
			// A required license outranks an expired trial; either one blocks the whole scene.
			s.licenseRequired -> strings.overlayLicenseRequired
			s.trialExpired -> strings.overlayTrialExpired
			else -> null
		}
		// The connection state is checked only when nothing blocks. An error message includes the
		// reason, and any other state shows the stale-data message only when stale is set.
		val message = blocking ?: when (val state = s.connectionState) {
			ConnectionState.Disconnected -> strings.overlayDisconnected
			ConnectionState.Connecting -> strings.overlayConnecting
			is ConnectionState.Error -> strings.overlayError(state.reason)
			else -> if (stale) strings.overlayStaleData else null
		}
		if (message != null) {
			// The RGB of the deep background is kept and only the alpha changes: 0xE6, about 90%
			// opaque, for the blocking overlay, and 0xB3, about 70%, for the top band.
			fillPaint.color = (theme.deepBackground and 0x00FFFFFF) or (if (blocking != null) 0xE6000000.toInt() else 0xB3000000.toInt())
			if (blocking != null) {
				canvas.drawRect(content, fillPaint)
			} else {
				// A message that does not block darkens only the top 14% of the content area.
				canvas.drawRect(content.left.toFloat(), content.top.toFloat(), content.right.toFloat(), content.top + h * 0.14f, fillPaint)
			}
			// Blocking messages use the accent colour; banner messages use the primary text
			// colour.
			overlayPaint.color = if (blocking != null) theme.grAccent else theme.textPrimary
			overlayPaint.textAlign = Paint.Align.CENTER
			overlayPaint.textSize = PixelGrid.textSize(h * 0.07f)
			// The message is 7% of the height and shrinks to fit 94% of the width.
			fitWidth(overlayPaint, message, w * 0.94f)
			// Blocking text is centred vertically; banner text has its baseline at 9.5% of the
			// height, inside the 14% band.
			val textY = if (blocking != null) content.top + h / 2f else content.top + h * 0.095f
			canvas.drawText(message, PixelGrid.anchor(content.left + w / 2f), PixelGrid.anchor(textY), overlayPaint)
		}
		// The simulated badge does not depend on any message, so it is drawn bottom-right even
		// over a blocking overlay.
		if (simulated) {
			overlayPaint.color = theme.grAccent
			overlayPaint.textAlign = Paint.Align.RIGHT
			overlayPaint.textSize = PixelGrid.textSize(h * 0.045f)
			canvas.drawText(strings.simulatedData, PixelGrid.anchor(content.right - w * 0.02f), PixelGrid.anchor(content.bottom - h * 0.015f), overlayPaint)
		}
	}

	companion object {
		private const val PLACEHOLDER = "--"
		/**
		 * Power that fills half the brake bar at full scale; larger magnitudes are clamped.
		 */
		private const val MAX_BAR_KW = 60.0
		/**
		 * The width each dense column needs at minimum; the column count is the truncated ratio of
		 * the width to it.
		 */
		private const val DENSE_CELL_MIN_WIDTH_PX = 220f
		private const val DENSE_ROW_MIN_HEIGHT_PX = 56f

		/**
		 * Avvicina [current] a [target] di una frazione [factor] della distanza. Senza bersaglio
		 * restituisce null; senza valore corrente salta subito al bersaglio.
		 */
		fun smoothTowards(current: Float?, target: Float?, factor: Float): Float? = when {
			// A null target returns null even when a current value exists.
			target == null -> null
			// Example: from 10 toward 20 with factor 0.25, the result is 12.5.
			current == null -> target
			else -> current + (target - current) * factor
		}
	}
}

/** L'icona del set di scena per una famiglia di [SceneIcon]; nessuna per NESSUNA. */
internal fun SceneIcon.glyph(): IconGlyph? = when (this) {
	// Each SceneIcon family maps to exactly one glyph. NESSUNA maps to none, so drawValueCell
	// draws no icon and the title starts at the inset.
	SceneIcon.NESSUNA -> null
	SceneIcon.CARBURANTE -> IconGlyph.FUEL
	SceneIcon.BATTERIA -> IconGlyph.BATTERY
	SceneIcon.TERMOMETRO -> IconGlyph.THERMOMETER
	SceneIcon.ELETTRICO -> IconGlyph.BOLT
	SceneIcon.GIRI -> IconGlyph.GAUGE
	SceneIcon.DISTANZA -> IconGlyph.ROUTE
	SceneIcon.MOTORE -> IconGlyph.ENGINE
}
