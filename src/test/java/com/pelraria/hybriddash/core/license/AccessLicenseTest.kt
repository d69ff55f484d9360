package com.pelraria.hybriddash.core.license

import android.app.Application
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccessLicenseTest {

    @Test
    fun withoutLicenceOrTrialAccessIsDenied() {
        val context = RuntimeEnvironment.getApplication()
        val access = ProLicenseModule.provideLicense(context, ProLicenseStore(context), DoorLockTrialPreferences(context))
        assertSame(access, ProLicenseModule.provideGate(access))
        assertFalse(access.accessAllowed)
        assertEquals(AccessStage.SETUP, access.info.value.accessStage())

        // A vehicle with no trial token: the trial waits for the server, access stays denied.
        access.onVehicleIdentified(VehicleFingerprint.fromAdapterAddress("00:1d:a5:68:98:8b"))
        assertTrue(access.info.value.trialNeedsInternet)
        access.onTripMetrics(12.0, 80)
        access.onTripEnded()
        assertFalse(access.accessAllowed)
        assertNull(access.info.value.trialRemaining)
        assertEquals(AccessStage.SETUP, access.info.value.accessStage())

        access.onVehicleDisconnected()
        assertFalse(access.info.value.trialNeedsInternet)
    }

    @Test
    fun aJourneyTakesOneTicketOnceTheDrivePassesDistanceAndSpeed() {
        val tickets = listOf("0b9f2c1e-6a43-4d1a-9c07-2f5e8d3a1b60", "7c1d4e2f-3b5a-4c6d-8e9f-0a1b2c3d4e5f")
        var saved = emptySet<String>()
        val journey = TrialJourney(TrialGrant("token", tickets), emptySet(), false) { saved = it }

        journey.metrics(0.29, 60)
        journey.metrics(Double.NaN, 70)
        assertEquals(2, journey.remaining)
        // Distance and speed count by their largest reading in the journey.
        journey.metrics(0.3, 10)
        journey.metrics(8.0, 90)
        assertEquals(setOf(tickets[0]), saved)
        assertEquals(1, journey.remaining)

        journey.end()
        journey.metrics(1.0, 14)
        assertEquals(1, journey.remaining)
        journey.metrics(1.0, 15)
        // The last ticket carries the drive that took it, and no further one.
        assertEquals(0, journey.remaining)
        assertTrue(journey.allowed)
        journey.end()
        assertFalse(journey.allowed)
        assertEquals(tickets.toSet(), saved)
    }
}
