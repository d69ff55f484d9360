/*
 * Renders each dashboard scene into an off-screen bitmap through a recording Canvas subclass and
 * checks what was drawn. The checks cover the snapshot's values and the status overlays, the
 * compact scene's trend and braking options, and the dense scene's scroll range. With real font
 * metrics, they also check that no text leaves the surface or overlaps another. Every check goes
 * through render(), which builds a fresh Frame, calls DashboardRenderer.draw with the chosen
 * options and returns the frame with its recorded texts, ink boxes and colours.
 */
package com.pelraria.hybriddash.core.render

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.SceneSlots
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.ShiftPosition
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.calc.EngineWarmupStage
import com.pelraria.hybriddash.core.calc.InstantConsumption
import com.pelraria.hybriddash.core.ui.ChrTheme
import com.pelraria.hybriddash.obd.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The frames are recorded call by call (texts, their ink boxes and shape colours) rather than read back as pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class DashboardRendererTest {

    /**
     * Only drawText, drawRect and drawCircle are recorded. Each still draws through to the bitmap,
     * so the renderer works on a real canvas.
     */
    private class Frame(bitmap: Bitmap) : Canvas(bitmap) {
        /**
         * Keyed by text, so a text drawn twice keeps only the y of its last draw.
         */
        val texts = mutableMapOf<String, Float>()
        /**
         * A list rather than a map, so repeated texts such as several "--" each keep a box and all
         * take part in the overlap check.
         */
        val boxes = mutableListOf<Pair<String, RectF>>()
        /**
         * Paint colours used for rectangles and circles only.
         */
        val shapeColors = mutableSetOf<Int>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts[text] = y
            val ink = Rect().also { paint.getTextBounds(text, 0, text.length, it) }
            val width = paint.measureText(text)
            // Turns the anchor x into the text's left edge from its alignment. Centred text 100 px
            // wide drawn at x = 400 starts at 350; right-aligned, it starts at 300.
            val left = x - width * when (paint.textAlign) { Paint.Align.CENTER -> 0.5f; Paint.Align.RIGHT -> 1f; else -> 0f }
            // getTextBounds measures ink relative to the origin on the baseline, so the box is
            // shifted by the left edge and by y; its top is negative above the baseline.
            boxes += text to RectF(left + ink.left, y + ink.top, left + ink.right, y + ink.bottom)
            super.drawText(text, x, y, paint)
        }
        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            shapeColors += paint.color
            super.drawRect(left, top, right, bottom, paint)
        }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            shapeColors += paint.color
            super.drawCircle(cx, cy, radius, paint)
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    // Wired as HybridDashScreen builds it.
    private val renderer = DashboardRenderer(
        DashTypeface.load(context),
        SceneIconSet.load(context),
        DashboardRendererStrings.fromContext(context),
    )

    /**
     * frictionBrakeActive is what the compact scene's accent-colour checks rely on.
     */
    private val live = VehicleSnapshot.EMPTY.copy(
        timestampMillis = 1_000L,
        connectionState = ConnectionState.Connected,
        speedKmh = 87,
        coolantTempC = 88,
        socPercent = 61.0,
        batteryPowerKw = -12.0,
        frictionBrakeActive = true,
        consumptionHistory = listOf(14.0, 18.5, 22.0, 9.0, 30.0),
    )

    /**
     * The defaults give a fresh, connected, real-data frame of 800x400 with the trend graph and
     * both brake options on.
     */
    private fun render(
        scene: DashScene,
        snapshot: VehicleSnapshot = live,
        stale: Boolean = false,
        simulated: Boolean = false,
        trend: Boolean = true,
        brakeBar: Boolean = true,
        brakeIcon: Boolean = true,
        slots: SceneSlots = SceneSlots.DEFAULT,
        scroll: Float = 0f,
        area: Rect? = null,
        width: Int = 800,
        height: Int = 400,
    ) = Frame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).also {
        renderer.draw(
            it, width, height, area, snapshot, stale, simulated, DisplayUnits.DEFAULT, trend,
            slots, ChrTheme.DARK, null, scene, scroll, brakeBar, brakeIcon,
        )
    }

    @Test
    fun everySceneDrawsTheSnapshotAndItsOverlays() {
        // This list is paired by index with the list of overlaid frames below, so the two orders
        // must stay the same. The error overlay is formatted with the same "timeout" message the
        // error state carries.
        val overlays = listOf(
            R.string.dash_overlay_license_required, R.string.dash_overlay_trial_expired,
            R.string.dash_overlay_disconnected, R.string.dash_overlay_connecting,
            R.string.dash_overlay_stale_data, R.string.dash_simulated_data,
        ).map(context::getString) + context.getString(R.string.dash_overlay_error, "timeout")
        for (scene in DashScene.entries) {
            // Coolant temperature and state of charge are in every scene's default layout.
            val frame = render(scene).texts.keys
            assertTrue("$scene: $frame", frame.containsAll(listOf("88°", "61%")))
            assertTrue("$scene draws an overlay on a fresh connected frame", frame.none { it in overlays })
            // Connected but with no readings: the values fall back to "--", and neither 88° nor
            // 61% may appear.
            val empty = render(scene, VehicleSnapshot.EMPTY.copy(timestampMillis = 1_000L, connectionState = ConnectionState.Connected)).texts.keys
            assertTrue(empty.none { it == "88°" || it == "61%" } && "--" in empty)

            // One frame per overlay cause, each differing from the fresh connected frame in that
            // one respect only.
            listOf(
                render(scene, live.copy(licenseRequired = true)),
                render(scene, live.copy(trialExpired = true)),
                render(scene, live.copy(connectionState = ConnectionState.Disconnected)),
                render(scene, live.copy(connectionState = ConnectionState.Connecting)),
                render(scene, stale = true),
                render(scene, simulated = true),
                render(scene, live.copy(connectionState = ConnectionState.Error("timeout"))),
            ).forEachIndexed { i, overlaid -> assertTrue("$scene: ${overlays[i]}", overlays[i] in overlaid.texts) }
        }
        // The licence gate outranks the connection state.
        val both = render(DashScene.COMPACT, live.copy(licenseRequired = true, connectionState = ConnectionState.Disconnected)).texts
        assertTrue(overlays[0] in both && overlays[2] !in both)
        // The scenes are told apart: GT3 goes through its own renderer, DENSE shows its sections.
        assertTrue("SPEED" in render(DashScene.GR_GT3).texts)
        assertTrue(render(DashScene.DENSE).texts.keys.containsAll(listOf("VIAGGIO", "ELETTRICO", "TERMICO")))
    }

    @Test
    fun compactOptionsAndDenseScroll() {
        // Trend graph on: its caption is drawn; off: the speed takes the graph's place.
        val trendLabel = context.getString(R.string.dash_trend_label, DisplayUnits.DEFAULT.consumption.label)
        val withTrend = render(DashScene.COMPACT).texts
        val noTrend = render(DashScene.COMPACT, trend = false).texts
        assertTrue(trendLabel in withTrend && "87" !in withTrend)
        assertTrue(trendLabel !in noTrend && "87" in noTrend)
        // Friction braking shows in the accent colour only where the options ask for it.
        val accent = ChrTheme.DARK.grAccent
        // Either brake option alone brings in the accent colour. Both off, or no friction braking,
        // leaves it out.
        assertTrue(accent in render(DashScene.COMPACT, brakeIcon = false).shapeColors)
        assertTrue(accent in render(DashScene.COMPACT, brakeBar = false).shapeColors)
        assertFalse(accent in render(DashScene.COMPACT, brakeBar = false, brakeIcon = false).shapeColors)
        assertFalse(accent in render(DashScene.COMPACT, live.copy(frictionBrakeActive = false)).shapeColors)

        // A short area overflows and scrolls by exactly the range; a tall one never goes below 0.
        val short = Rect(0, 0, 800, 200)
        // The compact renders above used the default slots, so this is the range for the default
        // dense layout.
        val max = renderer.denseMaxScrollY(short)
        assertTrue(max > 0f)
        assertEquals(0f, renderer.denseMaxScrollY(Rect(0, 0, 800, 100_000)), 0f)
        val top = render(DashScene.DENSE, area = short).texts.getValue("VIAGGIO")
        // Scrolling by the full range moves the section title up by that amount; the 1 px
        // tolerance absorbs rounding.
        assertEquals(top - max, render(DashScene.DENSE, area = short, scroll = max).texts.getValue("VIAGGIO"), 1f)
        // A slot-only value chosen for a slot joins the dense scene and lengthens it.
        val oilPressure = SceneSlots.DEFAULT.copy(primo = SceneValue.PRESSIONE_OLIO)
        // The range is read from the renderer after a draw, so the new slot counts only once a
        // frame with it has been drawn.
        render(DashScene.DENSE, slots = oilPressure, area = short)
        val longer = renderer.denseMaxScrollY(short)
        assertTrue(longer > max)
        // At the new end of the range, the added value's title is among the drawn texts.
        assertTrue(SceneValue.PRESSIONE_OLIO.title(context) in render(DashScene.DENSE, slots = oilPressure, area = short, scroll = longer).texts)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures
    fun everySceneKeepsItsTextsApartInsideTheCarSurfaceAndThePhoneCanvas() {
        // Every reading is filled in, so each scene lays out real numbers in all its fields.
        val full = live.copy(
            engineRpm = 2450, engineLoadPercent = 64, ambientTempC = 18, oilTempC = 97, catalystTempC = 612.0,
            engineWarmupStage = EngineWarmupStage.entries.last(), thermalPowerKw = 38.6, mgSpeedRpm = 6250,
            instantConsumption = InstantConsumption.Value(18.3, false), tripAverageKmPerLiter = 22.4, tripDistanceKm = 123.4,
            tripDurationMillis = 5_025_000L, evPercentage = 47.0, shiftPosition = ShiftPosition.DRIVE,
            batteryVoltageVolts = 221.5, batteryCurrentAmperes = -55.3, brakePressureBar = 23.4,
        )
        val disconnected = context.getString(R.string.dash_overlay_disconnected)
        // Each scene is tried at 800x480 and at 411 wide. The narrow height is 247, from 480 × 411
        // / 800 = 246.6 rounded up, except for DENSE, which gets 600.
        for (scene in DashScene.entries) {
            // The car surface, and the phone's canvas at w411dp as DashboardScreen sizes it: the car's
            // proportions, or the whole height for the scrolling dense scene.
            for ((w, h) in listOf(800 to 480, 411 to if (scene == DashScene.DENSE) 600 else 247)) {
                // The empty snapshot keeps its default connection state, so it can carry the
                // disconnected band, which the overlap check leaves out.
                for (snapshot in listOf(full, VehicleSnapshot.EMPTY.copy(timestampMillis = 1_000L)))
                for (trend in listOf(true, false)) {
                    val boxes = render(scene, snapshot, trend = trend, slots = SceneSlots.PRO_DEFAULT, width = w, height = h).boxes
                    // speedKmh tells the full snapshot from the empty one in failure messages.
                    val where = "$scene ${w}x$h ${snapshot.speedKmh} trend=$trend"
                    // The dense scene scrolls: only its width is bounded.
                    boxes.forEach { (text, box) ->
                        assertTrue("$where: $text $box", box.left >= 0f && box.right <= w && (scene == DashScene.DENSE || box.top >= 0f && box.bottom <= h))
                    }
                    // The status band lies over the scene; the scene's own texts never touch.
                    val own = boxes.filter { it.first != disconnected }
                    // Each pair is compared once. Equal texts drawn in two places are compared
                    // too, because boxes keeps them all.
                    own.forEachIndexed { i, (a, boxA) ->
                        own.drop(i + 1).forEach { (b, boxB) -> assertFalse("$where: $a over $b", RectF.intersects(boxA, boxB)) }
                    }
                }
            }
        }
    }
}
