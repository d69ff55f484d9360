/*
 * Checks that accepting the disclaimer persists on its own without allowing automation, and that
 * this build's purchase, checkout and restore paths never grant lifetime access.
 */
package com.pelraria.hybriddash.comfort

import android.app.Activity
import android.app.Application
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DoorLockTrialTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = DoorLockTrialPreferences(context)
    /**
     * The manager and the licence access share one preferences instance, as in the app's wiring.
     */
    private val manager = DoorLockTrialManager(
        preferences,
        ProLicenseModule.provideLicense(context, ProLicenseStore(context), preferences),
    )

    @Test
    fun disclaimerIsRecordedButAutomationStaysOffWithoutAccess() {
        assertFalse(manager.trialState.value.disclaimerAccepted)
        manager.acceptDisclaimer()
        val state = manager.trialState.value
        assertTrue(state.disclaimerAccepted)
        // A new preferences instance reads the accepted disclaimer back, so it was persisted and
        // not only held in memory.
        assertTrue(DoorLockTrialPreferences(context).disclaimerAccepted)
        // An accepted disclaimer alone does not allow automation; lifetime access is still needed.
        assertFalse(state.isAutomationAllowed)
        assertFalse(state.isLifetimeUnlocked)
    }

    @Test
    fun thisBuildAnswersEveryPurchaseUnpaid() {
        val checkout = DoorLockCheckout(NoDoorLockPurchases())
        val paywall = DoorLockPaywallViewModel(manager, checkout)
        // A real activity is passed in, so the paywall's refusal comes from NoDoorLockPurchases
        // and not from a missing host.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // false: the paywall host then reports that billing is unavailable.
        assertFalse(paywall.purchase(activity))
        // With a null activity, checkout still just answers false.
        assertFalse(checkout.purchase(null))
        // Restore leaves nothing pending and records no purchase, either in memory or in storage.
        paywall.restore()
        assertFalse(paywall.paywallPending.value)
        assertFalse(manager.trialState.value.isLifetimeUnlocked)
        assertFalse(DoorLockTrialPreferences(context).isLifetimePurchased)
    }
}
