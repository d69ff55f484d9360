package com.pelraria.hybriddash

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelraria.hybriddash.analytics.TripReportWorker
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.logging.LogEntry
import com.pelraria.hybriddash.stubs.Elm327StandIn
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import com.pelraria.hybriddash.core.service.ObdForegroundService
import com.pelraria.hybriddash.obd.ConnectionState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app as a user opens it: the manifest's HybridDashApplication and the launcher MainActivity,
 * walked through every phone screen; each screen is saved as target/screens/<name>.png
 * (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartAppTest {

    /**
     * The rule launches MainActivity for every test, which lets the service test also capture the
     * licence screen with show().
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Moves the compose clock forward 500 ms and lets recomposition settle. Once autoAdvance is
     * off, animations and delayed UI only progress through these steps.
     */
    private fun step() {
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
    }

    /** Waits for [text] on the current screen and saves the screen as target/screens/[screen].png. */
    private fun show(text: String, screen: String) {
        // Turning autoAdvance off keeps the ticking dashboard from holding the clock busy.
        // waitUntil then polls for up to 10 s, stepping half a second per check until a node with
        // the text exists.
        compose.mainClock.autoAdvance = false
        compose.waitUntil(10_000) { step(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val view = compose.activity.window.decorView
        // The whole decor view is drawn at its laid-out size into an ARGB_8888 bitmap. NATIVE
        // graphics mode makes this render real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs does nothing if the folder already exists. A repeated screen name overwrites its
        // earlier PNG, so revisiting dashboard or settings still leaves one file each.
        File("target/screens").mkdirs()
        File("target/screens/$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun aUserOpensTheAppAndMovesThroughEveryScreen() {
        val app = RuntimeEnvironment.getApplication() as HybridDashApplication
        // Starting the app must already have requested ObdForegroundService. The shadow returns
        // the earliest start request not yet consumed.
        assertEquals(ObdForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        show("Mostra menu", "dashboard")
        // The step lets the menu open before its entry is tapped; onNodeWithText fails unless
        // exactly one matching node is present.
        tap("Mostra menu"); step()
        tap("Ricerca segnali")
        show("Ricerca segnali", "discovery")
        tap("Ricerca guidata")
        show("Chiudi", "guided_discovery")
        back() // guided discovery -> discovery
        show("Ricerca segnali", "discovery")
        back() // discovery -> dashboard
        show("Mostra menu", "dashboard")

        tap("Mostra menu"); step()
        tap("Impostazioni")
        show("Impostazioni", "settings")
        // Each pair holds a label on the settings list and the suffix of its screenshot.
        // show(page, ...) waits for that same label, which now appears as the page title.
        for ((page, name) in listOf("Unità" to "units", "Porte" to "door_locks", "Adattatore" to "adapter",
                "Viaggi" to "trips", "Avanzate" to "advanced", "Strumenti" to "instruments")) {
            tap(page)
            show(page, "settings_$name")
            // Every page except instruments returns to settings through the top bar's back icon.
            // Instruments stays open because calibration is opened from it next.
            if (name != "instruments") { compose.onNodeWithContentDescription("Indietro").performClick(); show("Impostazioni", "settings") }
        }
        compose.mainClock.autoAdvance = true // no ticking dashboard here: the scroll animates freely
        // performScrollTo brings the entry into view before the click, since it may sit below the
        // visible part of the instruments page.
        compose.onNodeWithText("Calibrazione consumi").performScrollTo().performClick()
        show("Calcola", "calibration")
        // No Strumenti text may remain on screen while calibration is showing.
        assertTrue(compose.onAllNodesWithText("Strumenti").fetchSemanticsNodes().isEmpty())
        back() // calibration -> the settings page it was opened from
        show("Visualizzazione", "settings_instruments")
        back() // settings page -> settings
        show("Impostazioni", "settings")
        // Likewise, back on settings, the instruments page's Visualizzazione text must be gone.
        assertTrue(compose.onAllNodesWithText("Visualizzazione").fetchSemanticsNodes().isEmpty())
        back() // settings -> dashboard
        show("Mostra menu", "dashboard")
        // On the dashboard Back is the system's: it leaves the app.
        back()
        // With no screen left to pop, Back falls through to the activity, which must then be
        // finishing.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun theServiceRunsTheRepositoryOnThePairedAdapterBehindTheLicenceScreen() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as HybridDashApplication
        // The permission is granted before the service is built, so the service runs with
        // Bluetooth connect allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        Elm327StandIn.pairedWith(app).use { elm ->
            TransportPreferences(app).bluetoothMacAddress = elm.device.address
            // Robolectric drives the lifecycle directly: onCreate, then onStartCommand with flags
            // 0 and start id 1.
            val service = Robolectric.buildService(ObdForegroundService::class.java).create().startCommand(0, 1).get()
            // A foreground notification must already be posted by the time startCommand returns.
            assertNotNull(shadowOf(service).lastForegroundNotification)
            // This build has no licence: the repository connects, then holds polling behind the gate.
            val held = withTimeout(30_000) { app.vehicleRepository.snapshot.first { it.licenseRequired } }
            // The first snapshot that has licenseRequired set must still report Connected.
            assertEquals(ConnectionState.Connected, held.connectionState)
            show("Licenza", "dashboard_license")
            service.onDestroy()
        }
    }

    @Test
    fun aTripEndedFromTheTripsPageGetsItsReportAndNotification() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as HybridDashApplication
        // A synchronous executor makes enqueued report work run on the calling thread instead of a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The trip log is taken from the worker's Hilt entry point, so the test writes to the
        // repository that entry point provides to the worker.
        val log = EntryPointAccessors.fromApplication(app, TripReportWorker.TripReportWorkerEntryPoint::class.java).tripLogRepository()
        // A minute at 50 km/h left open in the trip log, ended as the trips page ends it.
        val session = log.startSession(0)
        // 61 samples one second apart, 0 to 60 s. Each is a 010D speed reply whose last byte,
        // 0x32, is 50.
        log.appendSamples(session, (0..60).map { LogEntry(it * 1_000L, "010D", "7E8 03 41 0D 32") })
        app.vehicleRepository.endSessionManually(session)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The worker posts TripReportNotifier's notification (id 1001 + session) once the report is saved.
        withTimeout(10_000) { while (manager.getNotification(1001 + session.toInt()) == null) delay(20) }
        // Exactly one trip report must exist, and it must belong to this session.
        assertEquals(session, log.listTripReports().single().sessionId)
    }
}
