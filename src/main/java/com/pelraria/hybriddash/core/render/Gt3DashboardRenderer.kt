/*
 * Draws one dashboard frame onto an Android Canvas inside a given content rectangle, with every
 * region placed by fractions of that rectangle's width and height. draw is the only entry point.
 * It paints, in order: the shift-light bar, the top bar (speed, trip time and one configurable
 * value), the central gear box, the left and right tile blocks, the seven numbered pills and the
 * clock footer. Gt3Slots decides which values fill most tiles and pills. A width-to-height ratio
 * under 1.35 switches to a split-screen layout with tighter margins and shared, shrink-to-fit font
 * sizes. The renderer keeps the smoothed rpm, the shift-light scale and the brake-mode flag
 * between frames, and it reuses its paints and rects, so one instance should serve one drawing
 * thread.
 */
package com.pelraria.hybriddash.core.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.Gt3Slots
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.ui.ChrTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlin.math.roundToInt

/**
 * typeface is the base family: every bold text is made from it with Typeface.create. strings
 * supplies the unit text for the top-right slot whenever that slot is not MEDIA_VIAGGIO.
 */
class Gt3DashboardRenderer(
    private val typeface: Typeface = Typeface.DEFAULT,
    private val strings: DashboardRendererStrings = DashboardRendererStrings.DEFAULT,
) {

    /**
     * The paints and rects are shared and their settings are changed before each use, so every
     * draw step must set the colour, size, typeface and alignment it needs. None of them is left
     * in a known state afterwards, except labelPaint's typeface, which is always the bold one.
     */
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Tabular figures give every digit the same advance width, so right-aligned and centred
     * numbers do not shift sideways as values change from frame to frame.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { fontFeatureSettings = "tnum" }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_TEXT_DIM
        typeface = Typeface.create(this@Gt3DashboardRenderer.typeface, Typeface.BOLD)
    }
    private val ledPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Scratch rectangle overwritten by every box, LED, pill and flag draw; its contents are only
     * meaningful until the next set call.
     */
    private val tempRect = RectF()
    private val textBounds = Rect()
    private val path = Path()
    /**
     * Reused Date whose time is reset from the system clock in drawFooter, so no Date is allocated
     * per frame.
     */
    private val timeDate = Date()
    /**
     * SimpleDateFormat is not thread-safe and formats in the device's default time zone, so
     * concurrent draw calls on one instance would corrupt the clock text as well as the shared
     * paints.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Smoothed rpm from the previous draw call, fed back as the starting point of the next one; it
     * is null before the first frame.
     */
    private var displayedRpm: Float? = null
    /**
     * Holds the brake-mode state across frames; drawLeftBlock advances it exactly once per draw
     * call.
     */
    private val brakeModeFlag = BrakeModeFlag()
    /**
     * Turns the smoothed rpm into a count of lit LEDs and keeps whatever state it needs between
     * frames.
     */
    private val shiftLightScale = ShiftLightScale()

    companion object {
        const val COLOR_BG = 0xFF000000.toInt()
        const val COLOR_PANEL_BG = 0xFF0A0C0E.toInt()
        const val COLOR_CYAN_NEON = 0xFF00E5FF.toInt()
        const val COLOR_PURPLE_NEON = 0xFFB388FF.toInt()
        const val COLOR_GREEN_NEON = 0xFF00E676.toInt()
        const val COLOR_RED_NEON = 0xFFFF1744.toInt()
        const val COLOR_YELLOW_NEON = 0xFFFFD600.toInt()
        const val COLOR_ORANGE_NEON = 0xFFFF9100.toInt()
        const val COLOR_LED_OFF = 0xFF1C2024.toInt()
        const val COLOR_TEXT_WHITE = 0xFFFFFFFF.toInt()
        const val COLOR_TEXT_DIM = 0xFF8A9099.toInt()
        const val COLOR_REGEN_FLAG_ON_BG = 0xFF14241C.toInt()
        const val COLOR_REGEN_FLAG_DIM_BG = 0xFF0A100D.toInt()
        /** Green neon text at alpha 0x40. */
        const val COLOR_REGEN_FLAG_DIM_TEXT = 0x4000E676
        // Passed to smoothTowards once per draw call, so how quickly the shift lights follow the
        // engine depends on how often draw runs.
        const val SHIFT_LIGHT_SMOOTHING_FACTOR = 0.08f
        // Indexed by pill position 0..6 together with PILL_TEXT_COLORS, so both arrays must keep
        // exactly seven entries in the same order as pill1..pill7.
        val PILL_COLORS = intArrayOf(
            0xFFE65100.toInt(), 0xFFCFD8DC.toInt(), 0xFF00B0FF.toInt(),
            0xFF651FFF.toInt(), 0xFF00E676.toInt(), 0xFFFFD600.toInt(), 0xFFAA00FF.toInt()
        )
        val PILL_TEXT_COLORS = intArrayOf(
            0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFF000000.toInt(),
            0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFF000000.toInt(), 0xFFFFFFFF.toInt()
        )
    }

    /**
     * Draw steps run top to bottom, and later boxes are painted over earlier ones where they
     * overlap. The default slots and theme apply when the caller passes none; theme is accepted
     * but no step here reads it.
     */
    fun draw(
        canvas: Canvas,
        content: Rect,
        snapshot: VehicleSnapshot,
        units: DisplayUnits,
        slots: Gt3Slots = Gt3Slots.DEFAULT,
        theme: ChrTheme = ChrTheme.DARK,
    ) {
        // The content rect's offsets are kept so the dashboard can sit anywhere on the canvas, for
        // example beside another app in split screen.
        val x = content.left.toFloat()
        val y = content.top.toFloat()
        val w = content.width().toFloat()
        val h = content.height().toFloat()

        // An empty or inverted rect stops here before any drawing and before displayedRpm or the
        // shift-light and brake states are touched, so a zero-size frame leaves the animation
        // state as it was.
        if (w <= 0 || h <= 0) return

        // drawColor fills the canvas's whole clip, not only content, so anything outside the rect
        // is also cleared to black.
        canvas.drawColor(COLOR_BG)
        // Aspect ratio picks the layout: 1280×720 gives 1.78 and the wide layout, while 800×720
        // gives 1.11 and the split-screen one.
        val isSplitScreen = w / h < 1.35f

        // A null engineRpm passes null as the target, and the smoothed value is stored back so the
        // next frame starts from it.
        val smoothedRpm = DashboardRenderer.smoothTowards(displayedRpm, snapshot.engineRpm?.toFloat(), SHIFT_LIGHT_SMOOTHING_FACTOR)
        displayedRpm = smoothedRpm
        drawShiftLights(canvas, x, y, w, h, smoothedRpm?.roundToInt())

        // Vertical bands as fractions of h: LEDs 1.2%–5.7%, top bar 6.5%–23.5%, middle 25.5%–80.5%
        // and bottom 82.5%–98%, so bottomH is 15.5% of h.
        val areaTop = y + h * 0.065f
        val topH = h * 0.17f
        drawTopBar(canvas, x, areaTop, w, topH, snapshot, units, slots, isSplitScreen)

        // The gear box is centred. With w = 1000 in the wide layout, centralW = 180 and centralX =
        // x + 410.
        val centralW = if (isSplitScreen) w * 0.16f else w * 0.18f
        val centralX = x + (w - centralW) / 2f
        val middleY = areaTop + topH + h * 0.02f
        val middleH = h * 0.55f
        drawHeroBox(canvas, centralX, middleY, centralW, middleH, snapshot)

        // The side blocks keep 2% margins to the screen edge and to the gear box. With w = 1000
        // wide, leftW = 410 − 20 − 20 = 370 and rx = x + 610, rightW = 980 − 610 = 370; the two
        // widths are equal for any w.
        val lx = x + w * 0.02f
        val leftW = centralX - lx - w * 0.02f
        val rx = centralX + centralW + w * 0.02f
        val rightW = x + w * 0.98f - rx

        // This is the same as halfH in the left and right blocks (0.62 × middleH / 2 = 0.31 ×
        // middleH), so the preferred size equals their default value font of halfH × 0.40.
        val labelHeight = (middleH - middleH * 0.35f - middleH * 0.03f) / 2f

        // In split screen, all eight tile values share one size so they look uniform. The widest
        // text, measured at the preferred size, is scaled to fit 82% of a half-width cell. leftW
        // stands in for both sides because the two blocks are equally wide.
        val uniformValueFont = if (isSplitScreen) {
            val preferred = labelHeight * 0.40f
            textPaint.textSize = preferred
            textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
            val maxValueWidth = (leftW * 0.5f) * 0.82f
            val requiredWidth = maxOf(
                textPaint.measureText(slots.left1.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.left2.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.left3.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.left4.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.right1.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.right2.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.rightExtra.testo(snapshot, units) ?: "--"),
                textPaint.measureText(slots.rightEv.testo(snapshot, units) ?: "--"),
            )
            // Linear shrink, for example preferred 40 px, limit 200 px and widest text 250 px
            // gives 40 × 200 / 250 = 32 px. The > 0 test keeps the division away from zero.
            if (requiredWidth > maxValueWidth && requiredWidth > 0f) {
                preferred * (maxValueWidth / requiredWidth)
            } else {
                preferred
            }
        } else {
            // Zero tells both blocks to fall back to their own sizes; in the wide layout they use
            // drawTileCell, which ignores it anyway.
            0f
        }
        drawLeftBlock(canvas, lx, middleY, leftW, middleH, snapshot, units, slots, isSplitScreen, uniformValueFont)
        drawRightBlock(canvas, rx, middleY, rightW, middleH, snapshot, units, slots, isSplitScreen, uniformValueFont)

        val bottomY = middleY + middleH + h * 0.02f
        val bottomH = (y + h * 0.98f) - bottomY
        // Pills end at 70% (wide) or 67% (split) of w from the left edge, just before the footer,
        // which begins at 72% or 68%.
        val pillsW = if (isSplitScreen) w * 0.65f else w * 0.68f
        drawBottomPills(canvas, lx, bottomY, pillsW, bottomH, snapshot, units, slots, isSplitScreen)

        val footerW = if (isSplitScreen) w * 0.68f else w * 0.72f
        // The footer's width runs from its start to the 98% margin, matching the right edge of the
        // side block.
        drawFooter(canvas, x + footerW, bottomY, (x + w * 0.98f) - (x + footerW), bottomH, isSplitScreen)
    }

    /**
     * A bar 65% of w wide, centred, with its width split into 16 LEDs and 15 gaps. For w = 1000:
     * len = 650, gap = 5.2 and ledW = (650 − 78) / 16 = 35.75.
     */
    private fun drawShiftLights(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, rpm: Int?) {
        val len = w * 0.65f
        val left = x + (w - len) / 2f
        val top = y + h * 0.012f
        val hLed = h * 0.045f
        val gap = len * 0.008f
        val ledW = (len - gap * 15f) / 16f
        // update is called once per frame here, and its result is the number of segments lit from
        // the left.
        val numLit = shiftLightScale.update(rpm)
        for (i in 0 until ShiftLightScale.TOTAL_SEGMENTS) {
            val cx = left + i * (ledW + gap)
            tempRect.set(cx, top, cx + ledW, top + hLed)
            ledPaint.color = if (i < numLit) {
                // Lit segments 0–5 are green, 6–11 yellow and 12 onward red; unlit ones use the
                // off colour whatever their index.
                if (i < 6) COLOR_GREEN_NEON else if (i < 12) COLOR_YELLOW_NEON else COLOR_RED_NEON
            } else {
                COLOR_LED_OFF
            }
            canvas.drawRoundRect(tempRect, 2f, 2f, ledPaint)
        }
    }

    private fun drawTopBar(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, s: VehicleSnapshot, units: DisplayUnits, slots: Gt3Slots, isSplitScreen: Boolean = false) {
        // The panel is inset by 8% of w on each side in the wide layout but only 3% in split
        // screen, where space is scarcer.
        val padding = if (isSplitScreen) w * 0.03f else w * 0.08f
        val activeX = x + padding
        val activeW = w - (padding * 2)

        tempRect.set(activeX, y, activeX + activeW, y + h)
        fillPaint.color = COLOR_PANEL_BG
        canvas.drawRect(tempRect, fillPaint)
        framePaint.color = COLOR_TEXT_WHITE
        framePaint.strokeWidth = 2f
        canvas.drawRect(tempRect, framePaint)

        // The panel splits into speed (26% or 28%), trip time (44%) and whatever remains for the
        // third value, so the three sections always add up to activeW.
        val speedSectionW = activeW * (if (isSplitScreen) 0.26f else 0.28f)
        val tripSectionW = activeW * 0.44f
        val avgSectionW = activeW - speedSectionW - tripSectionW

        val tripX = activeX + speedSectionW
        val avgX = tripX + tripSectionW

        val labelYOffset = y + h * 0.30f
        val fontSmall = if (isSplitScreen) h * 0.22f else h * 0.22f

        drawBoxLabel(canvas, "SPEED", activeX + speedSectionW * 0.08f, labelYOffset, fontSmall)
        val speedVal = s.speedKmh?.let { units.distance.speedFromKmh(it).toString() } ?: "--"
        // labelPaint is sized before measuring so the speed label's width matches the size
        // drawUnitText uses on the next lines. The value is then right-aligned to end 4% of the
        // section before the unit, and the unit ends 6% before the trip section.
        labelPaint.textSize = if (isSplitScreen) h * 0.20f else fontSmall
        val speedUnitStartX = tripX - (speedSectionW * 0.06f) - labelPaint.measureText(units.distance.speedLabel)
        drawBoxValue(canvas, speedVal, speedUnitStartX - speedSectionW * 0.04f, y + h * 0.78f, if (isSplitScreen) h * 0.46f else h * 0.60f, Paint.Align.RIGHT)
        drawUnitText(canvas, units.distance.speedLabel, speedUnitStartX, y + h * 0.78f, if (isSplitScreen) h * 0.20f else fontSmall)

        drawBoxLabel(canvas, "TRIP TIME", tripX + tripSectionW * 0.06f, labelYOffset, fontSmall)
        // Integer division drops milliseconds. For example 3 725 000 ms → 3725 s → 01:02:05. %02d
        // is only a minimum width, so 100 hours or more prints three hour digits and the shrink
        // below keeps it within the section.
        val totalSeconds = s.tripDurationMillis / 1000
        val hh = totalSeconds / 3600
        val mm = (totalSeconds % 3600) / 60
        val ss = totalSeconds % 60
        val tripTimeStr = String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss)
        val tripFontSize = if (isSplitScreen) h * 0.44f else h * 0.58f
        textPaint.textSize = tripFontSize
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        // Trip time is centred and may take up to 88% of its section before its font is scaled
        // down in proportion.
        val maxTripWidth = tripSectionW * 0.88f
        val requiredTripWidth = textPaint.measureText(tripTimeStr)
        val tripValueSize = if (requiredTripWidth > maxTripWidth && requiredTripWidth > 0f) {
            tripFontSize * (maxTripWidth / requiredTripWidth)
        } else {
            tripFontSize
        }
        drawBoxValue(canvas, tripTimeStr, tripX + tripSectionW * 0.5f, y + h * 0.78f, tripValueSize, Paint.Align.CENTER)

        drawBoxLabel(canvas, "AVG", avgX + avgSectionW * 0.08f, labelYOffset, fontSmall)
        val avgValue = slots.topRight.testo(s, units) ?: "--"
        // For the trip-average slot the unit comes from the consumption units; any other slot asks
        // strings for its unit.
        val avgLabelText = if (slots.topRight == SceneValue.MEDIA_VIAGGIO) {
            units.consumption.label
        } else {
            strings.valueUnit(slots.topRight, units)
        }
        val avgFontSmall = if (isSplitScreen) h * 0.19f else h * 0.23f
        labelPaint.textSize = avgFontSmall
        val avgLabelWidth = labelPaint.measureText(avgLabelText)
        // The unit starts at the section's right edge minus a 5% margin minus its own width, so it
        // ends flush with the margin. The value is right-aligned 3% of the section to the left of
        // the unit.
        val avgValueRightX = activeX + speedSectionW + tripSectionW + avgSectionW - avgSectionW * 0.05f - avgLabelWidth
        val avgFontBig = if (isSplitScreen) h * 0.46f else h * 0.58f
        textPaint.textSize = avgFontBig
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        // The value gets at most 65% of the section so it leaves room for the unit beside it.
        val maxAvgWidth = avgSectionW * 0.65f
        val requiredAvgWidth = textPaint.measureText(avgValue)
        val avgValueSize = if (requiredAvgWidth > maxAvgWidth && requiredAvgWidth > 0f) {
            avgFontBig * (maxAvgWidth / requiredAvgWidth)
        } else {
            avgFontBig
        }
        drawBoxValue(canvas, avgValue, avgValueRightX - avgSectionW * 0.03f, y + h * 0.78f, avgValueSize, Paint.Align.RIGHT)
        drawUnitText(canvas, avgLabelText, avgValueRightX, y + h * 0.78f, avgFontSmall)
    }

    /**
     * Fills the centre box and draws a 3 px green frame with a thinner inner frame inset 5 px. It
     * then draws the gear letter and, below it, the warm-up panel.
     */
    private fun drawHeroBox(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, s: VehicleSnapshot) {
        fillPaint.color = COLOR_PANEL_BG
        tempRect.set(x, y, x + w, y + h)
        canvas.drawRect(tempRect, fillPaint)
        framePaint.color = COLOR_GREEN_NEON
        framePaint.strokeWidth = 3f
        canvas.drawRect(tempRect, framePaint)

        tempRect.set(x + 5f, y + 5f, x + w - 5f, y + h - 5f)
        framePaint.strokeWidth = 1.5f
        canvas.drawRect(tempRect, framePaint)

        // The car counts as running electric when rpm is missing or zero while the speed is known
        // and positive. For example, rpm 0 at 30 km/h shows a cyan "EV", while rpm null at 0 km/h
        // falls through to the gear label or "D".
        val isEv = (s.engineRpm == null || s.engineRpm == 0) && (s.speedKmh != null && s.speedKmh > 0)
        val displayGear = if (isEv) "EV" else s.shiftPosition?.label ?: "D"
        textPaint.color = if (isEv) COLOR_CYAN_NEON else COLOR_TEXT_WHITE
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER
        // "EV" starts smaller (38% of h) than a single gear label (54%), and either one shrinks to
        // fit inside the box width less 20 px.
        val gearFontSize = if (displayGear == "EV") h * 0.38f else h * 0.54f
        textPaint.textSize = gearFontSize
        val maxGearWidth = w - 20f
        val requiredGearWidth = textPaint.measureText(displayGear)
        val gearValueSize = if (requiredGearWidth > maxGearWidth && requiredGearWidth > 0f) {
            gearFontSize * (maxGearWidth / requiredGearWidth)
        } else {
            gearFontSize
        }
        textPaint.textSize = gearValueSize
        canvas.drawText(displayGear, x + w * 0.5f, y + h * 0.52f, textPaint)

        // The warm-up panel is 70% of the box width, centred horizontally, and spans 72%–92% of
        // its height, below the gear baseline at 52%.
        val warmPanelW = w * 0.7f
        val warmPanelH = h * 0.20f
        val warmPanelX = x + (w - warmPanelW) / 2f
        val warmPanelY = y + h * 0.72f

        tempRect.set(warmPanelX, warmPanelY, warmPanelX + warmPanelW, warmPanelY + warmPanelH)
        fillPaint.color = 0xFF141A22.toInt()
        canvas.drawRoundRect(tempRect, 4f, 4f, fillPaint)
        framePaint.color = COLOR_CYAN_NEON
        framePaint.strokeWidth = 1.5f
        canvas.drawRoundRect(tempRect, 4f, 4f, framePaint)

        // With no warm-up stage in the snapshot the panel shows "S4".
        val warmupStageLabel = s.engineWarmupStage?.label ?: "S4"
        textPaint.color = COLOR_TEXT_WHITE
        textPaint.textSize = warmPanelH * 0.65f
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        canvas.drawText(warmupStageLabel, warmPanelX + warmPanelW * 0.5f, warmPanelY + warmPanelH * 0.72f, textPaint)
    }

    /**
     * Draws a 2×2 grid of slot tiles in the top 62% of the block, a 3% gap, and then a brake panel
     * in the bottom 35%. The brake panel shows the leftBrake slot value in bar and the brake-mode
     * flag.
     */
    private fun drawLeftBlock(
        canvas: Canvas,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        s: VehicleSnapshot,
        units: DisplayUnits,
        slots: Gt3Slots,
        isSplitScreen: Boolean = false,
        leftValueFontUniform: Float = 0f,
    ) {
        val brakeH = h * 0.35f
        val gap = h * 0.03f
        val tilesH = h - brakeH - gap
        // The flag state is updated before the layout branch, so it advances once per frame
        // whichever layout is drawn, using the friction-brake flag, battery power, timestamp and
        // regen status.
        val brakeState = brakeModeFlag.update(
            s.frictionBrakeActive,
            s.batteryPowerKw,
            s.timestampMillis,
            s.regenOperation,
        )

        drawTechnicalBox(canvas, x, y, w, tilesH, COLOR_CYAN_NEON)
        val halfW = w * 0.5f
        val halfH = tilesH * 0.5f

        if (isSplitScreen) {
            val fontSmallTiles = halfH * 0.22f
            // Uses the shared size from draw when it is positive; otherwise it uses the same 40%
            // of the cell height that draw would have preferred.
            val fontValTiles = if (leftValueFontUniform > 0f) leftValueFontUniform else halfH * 0.40f
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.left1, units), slots.left1.testo(s, units) ?: "--", x, y, halfW, halfH, fontSmallTiles, fontValTiles)
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.left2, units), slots.left2.testo(s, units) ?: "--", x + halfW, y, halfW, halfH, fontSmallTiles, fontValTiles)
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.left3, units), slots.left3.testo(s, units) ?: "--", x, y + halfH, halfW, halfH, fontSmallTiles, fontValTiles)
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.left4, units), slots.left4.testo(s, units) ?: "--", x + halfW, y + halfH, halfW, halfH, fontSmallTiles, fontValTiles)

            val bY = y + tilesH + gap
            drawTechnicalBox(canvas, x, bY, w, brakeH, COLOR_PURPLE_NEON)
            val brakeLabelFontSize = brakeH * 0.22f
            drawBoxLabel(canvas, "BRAKE", x + w * 0.08f, bY + brakeH * 0.32f, brakeLabelFontSize)

            // In split screen the flag sits top-right of the brake panel, 36% of the width with a
            // 6% right margin, above the value line.
            val flagW = w * 0.36f
            val flagH = brakeH * 0.30f
            val flagX = x + w - flagW - w * 0.06f
            val flagY = bY + brakeH * 0.10f
            drawBrakeModeFlag(canvas, brakeState, flagX, flagY, flagW, flagH, 0.60f, 0.72f)

            val pressValueFontSize = brakeH * 0.50f
            val pressValueY = bY + brakeH * 0.82f
            // The value is right-aligned at 55% of the width and "bar" starts at 60%, leaving a 5%
            // gap between them.
            drawBoxValue(canvas, slots.leftBrake.testo(s, units) ?: "--", x + w * 0.55f, pressValueY, pressValueFontSize, Paint.Align.RIGHT)
            drawUnitText(canvas, "bar", x + w * 0.60f, pressValueY, brakeH * 0.24f)
        } else {
            drawTileCell(canvas, Gt3Labels.wide(slots.left1, units), slots.left1.testo(s, units) ?: "--", x, y, halfW, halfH)
            drawTileCell(canvas, Gt3Labels.wide(slots.left2, units), slots.left2.testo(s, units) ?: "--", x + halfW, y, halfW, halfH)
            drawTileCell(canvas, Gt3Labels.wide(slots.left3, units), slots.left3.testo(s, units) ?: "--", x, y + halfH, halfW, halfH)
            drawTileCell(canvas, Gt3Labels.wide(slots.left4, units), slots.left4.testo(s, units) ?: "--", x + halfW, y + halfH, halfW, halfH)

            val bY = y + tilesH + gap
            drawTechnicalBox(canvas, x, bY, w, brakeH, COLOR_PURPLE_NEON)
            val brakeLabelFontSize = brakeH * 0.22f
            // The wide layout has room for a longer label. The pressure value ends at the block's
            // centre with "bar" from 53%, and the flag takes the right 30% from 67%.
            drawBoxLabel(canvas, "BRAKE PRESS", x + w * 0.05f, bY + brakeH * 0.3f, brakeLabelFontSize)
            val pressFontSize = brakeH * 0.55f
            val pressValueY = bY + brakeH * 0.80f
            drawBoxValue(canvas, slots.leftBrake.testo(s, units) ?: "--", x + halfW, pressValueY, pressFontSize, Paint.Align.RIGHT)
            drawUnitText(canvas, "bar", x + w * 0.53f, pressValueY, brakeH * 0.24f)

            val flagW = w * 0.3f
            val flagH = brakeH * 0.38f
            val flagX = x + w * 0.67f
            val flagY = bY + brakeH * 0.14f
            drawBrakeModeFlag(canvas, brakeState, flagX, flagY, flagW, flagH, 0.58f, 0.70f)
        }
    }

    /**
     * Mirrors drawLeftBlock's split: four slot tiles above, and a red-framed panel below with the
     * right3 and right4 slot values side by side under water and oil labels.
     */
    private fun drawRightBlock(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, s: VehicleSnapshot, units: DisplayUnits, slots: Gt3Slots, isSplitScreen: Boolean = false, rightValueFontUniform: Float = 0f) {
        val brakeH = h * 0.35f
        val gap = h * 0.03f
        val tilesH = h - brakeH - gap

        drawTechnicalBox(canvas, x, y, w, tilesH, COLOR_CYAN_NEON)
        val halfW = w * 0.5f
        val halfH = tilesH * 0.5f

        if (isSplitScreen) {
            val fontSmallTiles = halfH * 0.22f
            val fontValTiles = if (rightValueFontUniform > 0f) rightValueFontUniform else halfH * 0.40f
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.right1, units), slots.right1.testo(s, units) ?: "--", x, y, halfW, halfH, fontSmallTiles, fontValTiles)
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.right2, units), slots.right2.testo(s, units) ?: "--", x + halfW, y, halfW, halfH, fontSmallTiles, fontValTiles)
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.rightExtra, units), slots.rightExtra.testo(s, units) ?: "--", x, y + halfH, halfW, halfH, fontSmallTiles, fontValTiles)
            drawUniformTileCell(canvas, Gt3Labels.narrow(slots.rightEv, units), slots.rightEv.testo(s, units) ?: "--", x + halfW, y + halfH, halfW, halfH, fontSmallTiles, fontValTiles)

            val bY = y + tilesH + gap
            drawTechnicalBox(canvas, x, bY, w, brakeH, COLOR_RED_NEON)

            val tempLabelFontSize = brakeH * 0.22f
            val water = slots.right3.testo(s, units) ?: "--"
            val oil = slots.right4.testo(s, units) ?: "--"

            // Both temperatures share one size, fitted to the wider of the two texts at up to 78%
            // of a half panel, so they stay the same height.
            var tempValueSize = brakeH * 0.46f
            textPaint.textSize = tempValueSize
            textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
            val maxTempWidth = halfW * 0.78f
            val requiredTempWidth = maxOf(textPaint.measureText(water), textPaint.measureText(oil))
            if (requiredTempWidth > maxTempWidth && requiredTempWidth > 0f) {
                tempValueSize *= (maxTempWidth / requiredTempWidth)
            }

            drawBoxLabel(canvas, "WATER", x + halfW * 0.08f, bY + brakeH * 0.32f, tempLabelFontSize)
            drawBoxValue(canvas, water, x + halfW * 0.88f, bY + brakeH * 0.82f, tempValueSize, Paint.Align.RIGHT)
            drawBoxLabel(canvas, "OIL", x + halfW + halfW * 0.08f, bY + brakeH * 0.32f, tempLabelFontSize)
            drawBoxValue(canvas, oil, x + halfW + halfW * 0.88f, bY + brakeH * 0.82f, tempValueSize, Paint.Align.RIGHT)
        } else {
            drawTileCell(canvas, Gt3Labels.wide(slots.right1, units), slots.right1.testo(s, units) ?: "--", x, y, halfW, halfH)
            drawTileCell(canvas, Gt3Labels.wide(slots.right2, units), slots.right2.testo(s, units) ?: "--", x + halfW, y, halfW, halfH)
            drawTileCell(canvas, Gt3Labels.wide(slots.rightExtra, units), slots.rightExtra.testo(s, units) ?: "--", x, y + halfH, halfW, halfH)
            drawTileCell(canvas, Gt3Labels.wide(slots.rightEv, units), slots.rightEv.testo(s, units) ?: "--", x + halfW, y + halfH, halfW, halfH)

            val bY = y + tilesH + gap
            drawTechnicalBox(canvas, x, bY, w, brakeH, COLOR_RED_NEON)
            // In the wide layout the temperatures use a fixed 55% of the panel height with no
            // fitting step.
            val tempValueSize = brakeH * 0.55f
            drawBoxLabel(canvas, "WATER TEMP", x + halfW * 0.1f, bY + brakeH * 0.3f, brakeH * 0.22f)
            drawBoxValue(canvas, slots.right3.testo(s, units) ?: "--", x + halfW * 0.85f, bY + brakeH * 0.8f, tempValueSize, Paint.Align.RIGHT)
            drawBoxLabel(canvas, "OIL TEMP", x + halfW + halfW * 0.1f, bY + brakeH * 0.3f, brakeH * 0.22f)
            drawBoxValue(canvas, slots.right4.testo(s, units) ?: "--", x + halfW + halfW * 0.85f, bY + brakeH * 0.8f, tempValueSize, Paint.Align.RIGHT)
        }
    }

    /**
     * Seven equal pills with six gaps of 1.5% of the given width. For w = 680, gap = 10.2 and
     * pillW = (680 − 61.2) / 7 ≈ 88.4. Each pill shows its position number above its slot value.
     */
    private fun drawBottomPills(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, s: VehicleSnapshot, units: DisplayUnits, slots: Gt3Slots, isSplitScreen: Boolean = false) {
        val gap = w * 0.015f
        val pillW = (w - gap * 6f) / 7f
        val pillValues = arrayOf(slots.pill1, slots.pill2, slots.pill3, slots.pill4, slots.pill5, slots.pill6, slots.pill7)

        // In split screen the number is also capped at 32% of the pill width, so narrow pills do
        // not get oversized digits.
        val numberFontSize = if (isSplitScreen) minOf(h * 0.30f, pillW * 0.32f) else h * 0.32f
        val pillValueSize = if (isSplitScreen) {
            val preferred = minOf(h * 0.34f, pillW * 0.32f)
            textPaint.textSize = preferred
            textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
            // The widest of the seven values, measured at the preferred size, sets one shared size
            // that fits 84% of a pill; in the wide layout the size is a fixed 40% of h.
            val maxLabelWidth = pillValues.maxOf { textPaint.measureText(it.testo(s, units) ?: "--") }
            val maxPillWidth = pillW * 0.84f
            if (maxLabelWidth > maxPillWidth && maxLabelWidth > 0f) {
                preferred * (maxPillWidth / maxLabelWidth)
            } else {
                preferred
            }
        } else {
            h * 0.40f
        }

        for (i in 0 until 7) {
            val cx = x + i * (pillW + gap)
            tempRect.set(cx, y, cx + pillW, y + h)
            fillPaint.color = PILL_COLORS[i]
            canvas.drawRoundRect(tempRect, 5f, 5f, fillPaint)

            val label = pillValues[i].testo(s, units) ?: "--"

            textPaint.color = PILL_TEXT_COLORS[i]
            textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
            textPaint.textSize = numberFontSize
            textPaint.textAlign = Paint.Align.CENTER
            // Pill numbers are 1-based, and both the number and the value are centred on the pill.
            canvas.drawText((i + 1).toString(), cx + pillW * 0.5f, y + h * 0.38f, textPaint)

            textPaint.textSize = pillValueSize
            canvas.drawText(label, cx + pillW * 0.5f, y + h * 0.82f, textPaint)
        }
    }

    private fun drawFooter(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, isSplitScreen: Boolean = false) {
        // The clock is read on every draw call, so the seconds only advance when frames are drawn.
        timeDate.time = System.currentTimeMillis()
        val timeStr = timeFormat.format(timeDate)

        if (isSplitScreen) {
            textPaint.color = COLOR_TEXT_WHITE
            textPaint.textSize = h * 0.42f
            textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.RIGHT
            // Split screen shows only the right-aligned clock, lower and a little smaller; the
            // wide layout adds a divider and a title below the clock.
            canvas.drawText(timeStr, x + w, y + h * 0.65f, textPaint)
        } else {
            textPaint.color = COLOR_TEXT_WHITE
            textPaint.textSize = h * 0.45f
            textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(timeStr, x + w, y + h * 0.45f, textPaint)

            framePaint.color = COLOR_TEXT_DIM
            framePaint.strokeWidth = 1.5f
            // The divider spans the right 80% of the footer, between the clock baseline at 45% and
            // the title at 92%.
            canvas.drawLine(x + w * 0.20f, y + h * 0.58f, x + w, y + h * 0.58f, framePaint)

            labelPaint.color = COLOR_TEXT_DIM
            labelPaint.textSize = h * 0.28f
            labelPaint.textAlign = Paint.Align.RIGHT
            val title = "HYBRID TELEMETRY"
            val maxTitleWidth = w * 0.95f
            val requiredTitleWidth = labelPaint.measureText(title)
            // The title shrinks in proportion if it is wider than 95% of the footer.
            if (requiredTitleWidth > maxTitleWidth && requiredTitleWidth > 0f) {
                labelPaint.textSize = (h * 0.28f) * (maxTitleWidth / requiredTitleWidth)
            }
            canvas.drawText(title, x + w, y + h * 0.92f, labelPaint)
        }
    }

    /**
     * Labels are always dim, left-aligned and drawn with labelPaint's fixed bold typeface.
     */
    private fun drawBoxLabel(canvas: Canvas, text: String, x: Float, y: Float, fontSize: Float) {
        labelPaint.color = COLOR_TEXT_DIM
        labelPaint.textSize = fontSize
        labelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(text, x, y, labelPaint)
    }

    /**
     * Sets the colour, size, typeface and alignment every time, because other steps leave
     * textPaint in whatever state they last used.
     */
    private fun drawBoxValue(canvas: Canvas, text: String, x: Float, y: Float, fontSize: Float, align: Paint.Align) {
        textPaint.color = COLOR_TEXT_WHITE
        textPaint.textSize = fontSize
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        textPaint.textAlign = align
        canvas.drawText(text, x, y, textPaint)
    }

    /** Mattonella con scala etichetta/valore fornita dal chiamante, uguale per tutte le celle. */
    private fun drawUniformTileCell(
        canvas: Canvas,
        label: String,
        value: String,
        cellX: Float,
        cellY: Float,
        cellW: Float,
        cellH: Float,
        labelSize: Float,
        valueSize: Float,
    ) {
        // Unlike drawTileCell, this label is drawn as given, without upper-casing, and both sizes
        // come from the caller.
        labelPaint.color = COLOR_TEXT_DIM
        labelPaint.textSize = labelSize
        labelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(label, cellX + cellW * 0.08f, cellY + cellH * 0.35f, labelPaint)
        textPaint.color = COLOR_TEXT_WHITE
        textPaint.textSize = valueSize
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(value, cellX + cellW * 0.90f, cellY + cellH * 0.82f, textPaint)
    }

    private fun drawBrakeModeFlag(
        canvas: Canvas,
        state: BrakeModeFlagState,
        flagX: Float,
        flagY: Float,
        flagW: Float,
        flagH: Float,
        textSizeRatio: Float,
        baselineRatio: Float,
    ) {
        tempRect.set(flagX, flagY, flagX + flagW, flagY + flagH)
        // Both `when` blocks cover every BrakeModeFlagState, so adding a state requires a colour
        // in each.
        fillPaint.color = when (state) {
            BrakeModeFlagState.HYD -> COLOR_RED_NEON
            BrakeModeFlagState.REGEN_ON -> COLOR_REGEN_FLAG_ON_BG
            BrakeModeFlagState.REGEN_DIM -> COLOR_REGEN_FLAG_DIM_BG
        }
        canvas.drawRoundRect(tempRect, 3f, 3f, fillPaint)
        textPaint.color = when (state) {
            BrakeModeFlagState.HYD -> COLOR_TEXT_WHITE
            BrakeModeFlagState.REGEN_ON -> COLOR_GREEN_NEON
            BrakeModeFlagState.REGEN_DIM -> COLOR_REGEN_FLAG_DIM_TEXT
        }
        textPaint.textSize = flagH * textSizeRatio
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER
        // Both regen states read "REGEN" and differ only in background and text colour.
        val flagLabel = if (state == BrakeModeFlagState.HYD) "HYD" else "REGEN"
        canvas.drawText(flagLabel, flagX + flagW * 0.5f, flagY + flagH * baselineRatio, textPaint)
    }

    /**
     * Frames are drawn at 2 px; the gear box and top bar draw their own frames instead.
     */
    private fun drawTechnicalBox(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, borderColor: Int) {
        tempRect.set(x, y, x + w, y + h)
        fillPaint.color = COLOR_PANEL_BG
        canvas.drawRect(tempRect, fillPaint)
        framePaint.color = borderColor
        framePaint.strokeWidth = 2f
        canvas.drawRect(tempRect, framePaint)
    }

    /**
     * Label and value sizes follow the cell height (26% and 50%) with no width check, so long
     * values can run past the cell's left edge.
     */
    private fun drawTileCell(canvas: Canvas, label: String, value: String, cellX: Float, cellY: Float, cellW: Float, cellH: Float) {
        labelPaint.color = COLOR_TEXT_DIM
        labelPaint.textSize = cellH * 0.26f
        labelPaint.textAlign = Paint.Align.LEFT
        // Locale.ROOT keeps upper-casing independent of the device language.
        canvas.drawText(label.uppercase(Locale.ROOT), cellX + cellW * 0.08f, cellY + cellH * 0.35f, labelPaint)

        textPaint.color = COLOR_TEXT_WHITE
        textPaint.textSize = cellH * 0.50f
        textPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(value, cellX + cellW * 0.90f, cellY + cellH * 0.82f, textPaint)
    }

    /**
     * Unit texts are cyan, left-aligned at x; callers place x just after the right-aligned value
     * they belong to.
     */
    private fun drawUnitText(canvas: Canvas, unit: String, x: Float, y: Float, fontSize: Float) {
        labelPaint.color = COLOR_CYAN_NEON
        labelPaint.textSize = fontSize
        labelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(unit, x, y, labelPaint)
    }
}
