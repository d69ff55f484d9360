package com.pelraria.hybriddash.auto.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.car.app.SurfaceContainer
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.Gt3Slots
import com.pelraria.hybriddash.core.SceneSlots
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.render.DashScene
import com.pelraria.hybriddash.core.render.DashboardRenderer
import com.pelraria.hybriddash.core.render.Freshness
import com.pelraria.hybriddash.core.ui.ChrTheme

/**
 * Draws the dashboard onto the Android Auto car [Surface] at a steady frame rate.
 *
 * Rendering runs through [DashboardRenderer.draw], which locks and posts a [Canvas] on a
 * dedicated background [HandlerThread], so no drawing happens on the main thread.
 *
 * The frame rate is self-paced: each frame is drawn and posted, then the next one is scheduled
 * [FRAME_INTERVAL_MILLIS] later.
 */
class SurfaceRenderLoop(
    private val renderer: DashboardRenderer,
    private val snapshotProvider: () -> VehicleSnapshot,
    private val simulatedProvider: () -> Boolean,
    private val unitsProvider: () -> DisplayUnits,
    private val showConsumptionTrendProvider: () -> Boolean,
    private val slotsProvider: () -> SceneSlots,
    private val themeProvider: () -> ChrTheme,
    private val markProvider: () -> Bitmap?,
    private val sceneProvider: () -> DashScene,
    private val highlightFrictionBrakeBarProvider: () -> Boolean = { true },
    private val showFrictionBrakeIconProvider: () -> Boolean = { true },
    private val gt3SlotsProvider: () -> Gt3Slots = { Gt3Slots.DEFAULT },
    private val staleAfterMillis: Long = Freshness.STALE_AFTER_MILLIS,
) {

    // The render thread starts at construction and lives until shutdown; every frame and every
    // scroll mutation runs on its looper.
    private val thread = HandlerThread("hybrid-dash-render").apply { start() }
    private val handler = Handler(thread.looper)

    @Volatile
    private var surface: Surface? = null

    @Volatile
    private var width = 0

    @Volatile
    private var height = 0

    @Volatile
    private var visibleArea: Rect? = null

    @Volatile
    private var stableArea: Rect? = null

    private fun isUsable(rect: Rect): Boolean = rect.width() > 0 && rect.height() > 0

    @Volatile
    private var running = false

    // Vertical scroll offset for dense mode. Only ever written on [handler] (the render
    // thread), so the interactive [onScroll]/[onFling] from other threads are posted.
    @Volatile
    private var scrollOffsetY = 0f

    // Current glide speed (px/s) driving the smooth momentum after a fling. Seeded
    // by [onFling] and friction-decayed toward zero in [drawFrame]; written only on [handler].
    @Volatile
    private var scrollVelocityY = 0f
    // Self-rescheduling tick; once running is false the next run returns without reposting, so the
    // chain ends.
    private val frameTick = object : Runnable {
        override fun run() {
            if (!running) return
            drawFrame()
            handler.postDelayed(this, FRAME_INTERVAL_MILLIS)
        }
    }

    /** Pan the dense dashboard by [distanceY] px (screen-direction). Render thread. */
    fun onScroll(distanceY: Float) {
        handler.post {
            // A new gesture takes over from any running glide.
            scrollVelocityY = 0f
            scrollOffsetY += distanceY
        }
    }

    /**
     * Seed a momentum glide from a fling. Kept in "scroll" units (px/s, so opposite the
     * content velocity) and friction-decayed each frame, so it settles smoothly and is
     * interrupted by the next [onScroll]. Render thread.
     */
    fun onFling(velocityY: Float) {
        // Negated so a downward content fling becomes a positive scroll velocity, matching the
        // sign of onScroll distances.
        handler.post { scrollVelocityY = -velocityY }
    }

    fun onSurfaceAvailable(container: SurfaceContainer) {
        surface = container.surface
        width = container.width
        height = container.height
        // The running flag keeps a second surface callback from posting a parallel frameTick chain
        // that would double the frame rate.
        if (!running) {
            running = true
            // On the render thread no tick is midway, so a tick still pending from a destroyed
            // surface is dropped there and only one chain runs.
            handler.post { handler.removeCallbacks(frameTick); frameTick.run() }
        }
    }

    // Keep the reported horizontal bounds and bottom, and force top = 0.
    fun onVisibleAreaChanged(newVisibleArea: Rect) {
        // Drop empty/degenerate areas; drawing then falls back to the stable area or the
        // full surface.
        visibleArea = if (isUsable(newVisibleArea)) {
            Rect(newVisibleArea.left, 0, newVisibleArea.right, newVisibleArea.bottom)
        } else {
            null
        }
    }

    fun onStableAreaChanged(newStableArea: Rect) {
        // Same handling as onVisibleAreaChanged: a degenerate area is dropped.
        stableArea = if (isUsable(newStableArea)) {
            Rect(newStableArea.left, 0, newStableArea.right, newStableArea.bottom)
        } else {
            null
        }
    }

    fun onSurfaceDestroyed() {
        // The pending tick still runs once, sees running false and stops; drawFrame also returns
        // early on a null surface.
        running = false
        surface = null
    }

    fun shutdown() {
        running = false
        surface = null
        // quitSafely lets already-due messages finish, while delayed frames are dropped.
        thread.quitSafely()
    }

    private fun drawFrame() {
        val s = surface ?: return
        if (!s.isValid) return
        // lockCanvas can throw IllegalArgumentException when the surface is being torn down; that
        // frame is skipped.
        val canvas = try {
            s.lockCanvas(null)
        } catch (_: IllegalArgumentException) {
            null
        } ?: return
        try {
            val snapshot = snapshotProvider()
            // Data older than staleAfterMillis (20 s by default) is drawn as stale.
            val stale = System.currentTimeMillis() - snapshot.timestampMillis > staleAfterMillis
            val scene = sceneProvider()
            // Vertical range the dense content can scroll by (0 → no overflow → no scrollbar).
            // Fall back to the full surface when no area is published yet.
            val area = visibleArea ?: stableArea
            // Only used for the scroll range; the renderer still receives the possibly null area.
            val renderArea = area ?: android.graphics.Rect(0, 0, width, height)
            val maxScroll =
                if (scene == DashScene.DENSE) renderer.denseMaxScrollY(renderArea) else 0f
            if (scene == DashScene.DENSE) {
                // Momentum glide from the last fling, friction-decayed each frame.
                if (kotlin.math.abs(scrollVelocityY) > 10f) {
                    // Each frame advances by velocity times 0.033 s; 600 px/s moves about 19.8 px.
                    scrollOffsetY += scrollVelocityY * (FRAME_INTERVAL_MILLIS / 1000f)
                    // With 10% decay per frame, 600 px/s drops below the 10 px/s cutoff after
                    // about 39 frames, roughly 1.3 s.
                    scrollVelocityY *= 0.90f
                    if (kotlin.math.abs(scrollVelocityY) <= 10f) scrollVelocityY = 0f
                }
                // Clamp so a glide that hits the top/bottom stops instead of overshooting.
                scrollOffsetY = scrollOffsetY.coerceIn(0f, maxScroll)
                // A glide that lands on an edge stops here rather than pushing against the clamp.
                if (scrollOffsetY == 0f || scrollOffsetY == maxScroll) scrollVelocityY = 0f
            } else {
                // Leaving dense mode resets the scroll, so returning to it starts at the top.
                scrollOffsetY = 0f
                scrollVelocityY = 0f
            }
            renderer.draw(
                canvas,
                width,
                height,
                area,
                snapshot,
                stale,
                simulatedProvider(),
                unitsProvider(),
                showConsumptionTrendProvider(),
                slotsProvider(),
                themeProvider(),
                markProvider(),
                scene,
                scrollOffsetY,
                highlightFrictionBrakeBarProvider(),
                showFrictionBrakeIconProvider(),
                gt3Slots = gt3SlotsProvider(),
            )
        } finally {
            // Posting in finally keeps the surface from staying locked when a provider or the
            // renderer throws.
            s.unlockCanvasAndPost(canvas)
        }
    }

    private companion object {
        /**
         * Self-pacing cadence (~30 Hz). 33 ms is a real-time delay between frames, not
         * tied to vsync.
         */
        const val FRAME_INTERVAL_MILLIS = 33L
    }
}
