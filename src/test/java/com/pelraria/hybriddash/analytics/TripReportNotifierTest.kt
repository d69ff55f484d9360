/*
 * Robolectric tests for TripReportNotifier.show on a plain Application, covering the notification
 * texts built from a fixed TripReport, the per-session notification id and tap intent, and the
 * skip when notifications are not permitted. Expected texts are built from the same string
 * resources, so the tests check the arguments and formatting rather than the wording.
 */
package com.pelraria.hybriddash.analytics

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DisplayUnits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TripReportNotifierTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Fixed report: 12.34 appears in the title as "12,3". The 754 shown in the title as 12 and 34
     * matches 754 = 12·60 + 34.
     */
    private val report = TripReport(
        12.34, 754, 58.9, 112, "Extraurbano", 40.0, 25.0, 4200, 20, 88, 90,
        45.0, 60.0, 50.0, 55.0, 5.0, 21.5, 0.574, 12.1, true,
    )

    @Test
    fun reportIsShownWithTheResourceTexts() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TripReportNotifier.show(app, report, 7, DisplayUnits.DEFAULT)

        // Session 7 is posted under id 1008, which is 1001 plus the session id.
        val extras = shadowOf(manager).getNotification(1008).extras
        assertEquals(app.getString(R.string.trip_report_title, "12,3", 12L, 34L, "km"), extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.trip_report_summary, "Extraurbano", "58,9", "km/h"), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        // The big text must contain the formatted start percentage and the signed delta, and must
        // end with the 12 V warning string.
        assertTrue(big, big.contains("inizio 50,0%") && big.contains("(Δ +5,0)") && big.endsWith(app.getString(R.string.trip_report_warning_12v)))
    }

    @Test
    fun eachNotificationOpensItsOwnSession() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TripReportNotifier.show(app, report, 7, DisplayUnits.DEFAULT)
        TripReportNotifier.show(app, report, 8, DisplayUnits.DEFAULT)
        // Each notification's content PendingIntent is unwrapped through its shadow to the saved
        // Intent; -1 would mark a missing SESSION_ID extra.
        val opened = listOf(1008, 1009).map { shadowOf(shadowOf(manager).getNotification(it).contentIntent).savedIntent.getLongExtra("SESSION_ID", -1) }
        assertEquals(listOf(7L, 8L), opened)
    }

    @Test
    fun nothingIsShownWithoutTheNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TripReportNotifier.show(app, report, 7, DisplayUnits.DEFAULT)
        // With the permission denied, the manager must hold no notification at all.
        assertEquals(0, shadowOf(manager).size())
    }
}
