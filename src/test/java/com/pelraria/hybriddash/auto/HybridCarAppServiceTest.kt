package com.pelraria.hybriddash.auto

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.render.DashScene
import com.pelraria.hybriddash.core.service.ObdForegroundService
import com.pelraria.hybriddash.stubs.Elm327StandIn
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The car app as a head unit starts it, on the car-app library's test host, with the app's own
 * Hilt graph (HybridDashApplication) and the repository on the stand-in ELM327 adapter.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class HybridCarAppServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val entryPoint = AutoEntryPoint.from(app)
    private val elm = Elm327StandIn.pairedWith(app)
    private val carContext = TestCarContext.createCarContext(app)
    private val appManager = carContext.getCarService(TestAppManager::class.java)

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        entryPoint.transportPreferences().bluetoothMacAddress = elm.device.address
        shadowOf(app).clearStartedServices() // the one HybridDashApplication.onCreate starts
    }

    @After
    fun switchOff() = runBlocking {
        entryPoint.vehicleRepository().stop()
        elm.close()
    }

    /**
     * This runs everything posted on the main looper within one second of looper time.
     */
    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    /**
     * This cast fails if the host last received any template other than a grid.
     */
    private fun lastTemplate() = appManager.templatesReturned.last().second as GridTemplate

    private fun GridTemplate.items() = singleList!!.items.map { it as GridItem }

    /** Starts the foreground service as the system does with the intent the screen sent. */
    private fun startedForegroundService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(ObdForegroundService::class.java.name, intent.component!!.className)
        // Flags 0, start id 1: this is the first start the service sees.
        Robolectric.buildService(ObdForegroundService::class.java, intent).create().startCommand(0, 1)
        // licenseRequired only turns true once the adapter has answered. Waiting on it means the
        // connection is up.
        runBlocking { withTimeout(30_000) { entryPoint.vehicleRepository().snapshot.first { it.licenseRequired } } }
    }

    @Test
    fun theSessionShowsThePagedGridThenTheLicenceTile() {
        val session = HybridCarAppService().onCreateSession()
        SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // SessionController moves the session's own lifecycle; the screen stack follows the car
        // context's, which the host brings to the foreground.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        idle()
        // Not a large display: the 12 slots go 3 to a page over 4 pages, values from the repository.
        val snapshot = entryPoint.vehicleRepository().snapshot.value
        val units = entryPoint.displayPreferences().unitsFlow.value
        val slots = entryPoint.displayPreferences().slotsFlow.value
        val first = lastTemplate()
        assertTrue(first.title.toString().endsWith("1/4"))
        assertEquals(
            listOf(slots.primo, slots.secondo, slots.terzo).map { it.title(app) to it.valoreTile(snapshot, units) },
            first.items().map { it.title.toString() to it.text.toString() },
        )
        // Each tap shows the next page; from the last one the stack goes back to the first page.
        val screens = carContext.getCarService(ScreenManager::class.java)
        // Each tap pushes a screen, so the stack size equals the page number. On the fifth tap the
        // stack falls back to the first page, size 1.
        for (page in 2..5) {
            // An empty callback is enough here. Its methods have defaults.
            lastTemplate().items().first().onClickDelegate!!.sendClick(object : OnDoneCallback {})
            idle()
            assertEquals(if (page == 5) 1 else page, screens.stackSize)
            assertTrue(lastTemplate().title.toString().endsWith("${if (page == 5) 1 else page}/4"))
        }
        // The grid started the foreground service; once the adapter answers, this build without a
        // licence shows the licence tile in place of the grid, with no paging.
        startedForegroundService()
        idle()
        val tile = lastTemplate().items().single()
        assertEquals(app.getString(R.string.auto_access_required_title), tile.title.toString())
        assertEquals(app.getString(R.string.auto_trial_expired_desc), tile.text.toString())
        // The licence tile comes with no action strip, so there is nothing to page.
        assertNull(lastTemplate().actionStrip)
    }

    /** The car surface: each posted frame is drawn into its own bitmap, its texts recorded. */
    private class CarSurface : Surface(SurfaceTexture(0)) {
        class Frame(bitmap: Bitmap) : Canvas(bitmap) {
            val texts = mutableMapOf<String, Float>()
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // Only the latest y of each text is kept. The scroll check reads "VIAGGIO" from
                // this map.
                texts[text] = y
                super.drawText(text, x, y, paint)
            }
        }
        /**
         * Capacity 1: offer drops a frame while another is still unpolled. The render thread never
         * blocks, and await sees at most one stale frame.
         */
        private val frames = LinkedBlockingQueue<Frame>(1)
        val posted = AtomicInteger()
        /**
         * Every frame gets its own bitmap the size of the container, so no two frames share
         * pixels.
         */
        override fun lockCanvas(inOutDirty: Rect?): Canvas = Frame(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888))
        override fun unlockCanvasAndPost(canvas: Canvas) { posted.incrementAndGet(); frames.offer(canvas as Frame) }

        fun await(what: String, drawn: (Frame) -> Boolean): Frame {
            // The deadline is wall clock. Each round advances the looper 33 ms and waits up to 100
            // ms for a frame.
            val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
            while (System.nanoTime() < end) {
                // The render thread paces its frames on the looper clock.
                ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS)
                frames.poll(100, TimeUnit.MILLISECONDS)?.takeIf(drawn)?.let { return it }
            }
            throw AssertionError("no frame with $what")
        }
    }

    @Test
    fun theDashScreenDrawsEachSceneAndTheOverlaysOnTheCarSurface() {
        val display = entryPoint.displayPreferences()
        display.defaultDashScene = DashScene.COMPACT
        val screen = ScreenController(HybridDashScreen(carContext)).moveToState(Lifecycle.State.RESUMED)
        val callback = appManager.surfaceCallback!!
        val surface = CarSurface()
        val container = SurfaceContainer(surface, 800, 400, 160)
        callback.onSurfaceAvailable(container)
        // The visible area is only the top half of the 800×400 surface.
        callback.onVisibleAreaChanged(Rect(0, 0, 800, 200))
        // The screen records the surface's size and dpi as the last seen car screen.
        assertEquals(Triple(800, 400, 160), entryPoint.carScreenPreferences().lastSeenFlow.value.let { Triple(it.width, it.height, it.dpi) })

        // Nothing connected yet: COMPACT with the disconnected overlay; a tap goes to DENSE, which scrolls.
        val disconnected = app.getString(R.string.dash_overlay_disconnected)
        // COMPACT is told apart by lacking the labels that DENSE ("VIAGGIO") and GR_GT3 ("SPEED")
        // draw.
        surface.await("COMPACT") { disconnected in it.texts && "VIAGGIO" !in it.texts && "SPEED" !in it.texts }
        callback.onClick(0f, 0f)
        val top = surface.await("DENSE") { "VIAGGIO" in it.texts }.texts.getValue("VIAGGIO")
        callback.onScroll(0f, 30f)
        // A 30 px scroll must move "VIAGGIO" up by 30 px, within 1 px.
        surface.await("DENSE scrolled") { frame -> frame.texts["VIAGGIO"]?.let { abs(it - (top - 30f)) < 1f } == true }
        // A tap leaves DENSE for the default scene, now GR_GT3.
        display.defaultDashScene = DashScene.GR_GT3
        callback.onClick(0f, 0f)
        surface.await("GR_GT3") { "SPEED" in it.texts }

        // The screen started the foreground service: with no licence the repository holds polling
        // and the dashboard says so.
        startedForegroundService()
        surface.await("licence overlay") { app.getString(R.string.dash_overlay_license_required) in it.texts }
        // A surface given back before the old one's next frame is due keeps one frame each 33 ms.
        callback.onSurfaceDestroyed(container)
        callback.onSurfaceAvailable(container)
        val before = surface.posted.get()
        // This advances 30 × 33 ms of looper time, about 30 frames for one render loop. The bound
        // of 32 fails if the old and new loops both draw, which gives about 60.
        repeat(30) { ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS); Thread.sleep(30) }
        val drawn = surface.posted.get() - before
        assertTrue("$drawn frames", drawn in 10..32)
        // Destroying the screen stops its render thread before the next test.
        screen.moveToState(Lifecycle.State.DESTROYED)
    }
}
