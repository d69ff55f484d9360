/*
 * Draws the hybrid dashboard straight onto the car host's surface, with one action button for
 * switching scenes. Host surface events pass through the SurfaceCallback into SurfaceRenderLoop.
 * The loop gets every drawn value from provider lambdas that read the current value of repository
 * and preference flows, so it sees the latest settings with no subscriptions here. The scene is
 * the only state the screen owns: an AtomicReference that a surface tap and the strip button both
 * flip. Lifecycle start begins data collection, and destroy stops the loop and tells the
 * repository that the car disconnected.
 */
package com.pelraria.hybriddash.auto

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.annotations.RequiresCarApi
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelraria.hybriddash.auto.render.SurfaceRenderLoop
import com.pelraria.hybriddash.core.TransportType
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.render.CarImageProvider
import com.pelraria.hybriddash.core.render.DashScene
import com.pelraria.hybriddash.core.render.DashTypeface
import com.pelraria.hybriddash.core.render.DashboardRenderer
import com.pelraria.hybriddash.core.render.DashboardRendererStrings
import com.pelraria.hybriddash.core.render.SceneIconSet
import com.pelraria.hybriddash.core.service.ObdForegroundService
import com.pelraria.hybriddash.core.ui.ChrTheme
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HybridDashScreen(carContext: CarContext) : Screen(carContext) {

    private val entryPoint = AutoEntryPoint.from(carContext)
    private val vehicleRepository: VehicleRepository = entryPoint.vehicleRepository()
    private val transportPreferences = entryPoint.transportPreferences()
    private val displayPreferences = entryPoint.displayPreferences()
    private val vehicleBackgroundPreferences = entryPoint.vehicleBackgroundPreferences()
    private val carScreenPreferences = entryPoint.carScreenPreferences()

    /**
     * Starts at the stored default scene. sceneProvider reads it whenever the loop asks, and the
     * click handlers swap it in one step with getAndUpdate.
     */
    private val scene: AtomicReference<DashScene> =
        AtomicReference(displayPreferences.defaultDashSceneFlow.value)

    /**
     * Typeface, icons and strings are loaded once when the screen is built. Every other input is a
     * lambda that is read again each time the loop calls it.
     */
    private val renderLoop = SurfaceRenderLoop(
        renderer = DashboardRenderer(
            DashTypeface.load(carContext),
            SceneIconSet.load(carContext),
            DashboardRendererStrings.fromContext(carContext),
        ),
        snapshotProvider = { vehicleRepository.snapshot.value },
        simulatedProvider = { transportPreferences.transportTypeFlow.value != TransportType.BLUETOOTH },
        unitsProvider = { displayPreferences.unitsFlow.value },
        showConsumptionTrendProvider = { displayPreferences.showConsumptionTrendFlow.value },
        slotsProvider = { displayPreferences.slotsFlow.value },
        themeProvider = { ChrTheme.of(carContext.isDarkMode) },
        markProvider = {
            vehicleBackgroundPreferences.resolvedModelFlow.value?.let { model ->
                CarImageProvider.mark(carContext, model)
            }
        },
        sceneProvider = { scene.get() },
        highlightFrictionBrakeBarProvider = { displayPreferences.highlightFrictionBrakeBarFlow.value },
        showFrictionBrakeIconProvider = { displayPreferences.showFrictionBrakeIconFlow.value },
        gt3SlotsProvider = { displayPreferences.gt3SlotsFlow.value },
    )

    private val surfaceCallback = object : SurfaceCallback {
        override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
            // Width, height and dpi are recorded before the loop receives the surface, so
            // preferences hold the dimensions of the last surface the host offered.
            carScreenPreferences.record(
                width = surfaceContainer.width,
                height = surfaceContainer.height,
                dpi = surfaceContainer.dpi,
            )
            renderLoop.onSurfaceAvailable(surfaceContainer)
        }

        override fun onVisibleAreaChanged(visibleArea: Rect) {
            renderLoop.onVisibleAreaChanged(visibleArea)
        }

        override fun onStableAreaChanged(stableArea: Rect) {
            renderLoop.onStableAreaChanged(stableArea)
        }

        override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
            renderLoop.onSurfaceDestroyed()
        }

        // Only vertical scroll distance and fling velocity reach the loop, and the horizontal
        // values are dropped.
        @RequiresCarApi(2)
        override fun onScroll(distanceX: Float, distanceY: Float) {
            renderLoop.onScroll(distanceY)
        }

        @RequiresCarApi(2)
        override fun onFling(velocityX: Float, velocityY: Float) {
            renderLoop.onFling(velocityY)
        }

        // If the scene is DENSE it returns to the current default, otherwise it becomes DENSE.
        // When the default is itself DENSE, every tap leaves DENSE in place. invalidate makes the
        // host request a new template.
        @RequiresCarApi(5)
        override fun onClick(x: Float, y: Float) {
            // Read once outside the update function, because getAndUpdate may run that function
            // again when another write races it.
            val default = displayPreferences.defaultDashSceneFlow.value
            scene.getAndUpdate { current ->
                if (current == DashScene.DENSE) default else DashScene.DENSE
            }
            invalidate()
        }
    }

    init {
        // Registered during construction, so the host can deliver the surface as soon as the
        // screen exists.
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)

        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    // Every ON_START asks for the service again. Any exception from
                    // startForegroundService is caught, so ON_START handling itself never throws.
                    try {
                        val intent = Intent(carContext, ObdForegroundService::class.java)
                        carContext.startForegroundService(intent)
                    } catch (e: Exception) {
                        // Start the repository directly when the foreground service can't be started
                        CoroutineScope(Dispatchers.Default).launch {
                            // Runs in a fresh scope on Dispatchers.Default that is not tied to
                            // this screen's lifecycle.
                            vehicleRepository.start()
                        }
                    }
                }
                // The loop is shut down synchronously, and then the disconnect notice is handed to
                // a background coroutine.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    renderLoop.shutdown()
                    CoroutineScope(Dispatchers.Default).launch {
                        vehicleRepository.onCarDisconnected()
                    }
                }
            }
        )
    }

    override fun onGetTemplate(): Template {
        // White is the light-mode tint and black is the dark-mode tint.
        val toggleIconTint = CarColor.createCustom(Color.WHITE, Color.BLACK)
        
        // Performs the same toggle as a surface tap, so scene switching also works on hosts below
        // car API 5, where onClick is not delivered.
        val toggleAction = Action.Builder()
            .setIcon(
                CarIcon.Builder(
                    IconCompat.createWithResource(carContext, com.pelraria.hybriddash.core.R.drawable.ic_circle)
                )
                .setTint(toggleIconTint)
                .build()
            )
            .setOnClickListener {
                val default = displayPreferences.defaultDashSceneFlow.value
                scene.getAndUpdate { current ->
                    if (current == DashScene.DENSE) default else DashScene.DENSE
                }
                invalidate()
            }
            .build()

        // No navigation info is set. The template carries only the action strip and a background
        // built from the light and dark themes' deepBackground.
        return NavigationTemplate.Builder()
            .setActionStrip(ActionStrip.Builder().addAction(toggleAction).build())
            .setBackgroundColor(CarColor.createCustom(ChrTheme.LIGHT.deepBackground, ChrTheme.DARK.deepBackground))
            .build()
    }
}
