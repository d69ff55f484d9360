package com.pelraria.hybriddash.comfort

import android.app.Activity
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the door-lock paywall: pending state, price, dismissal, purchase and restore.
 */
@HiltViewModel
class DoorLockPaywallViewModel @Inject constructor(
    private val trialManager: DoorLockTrialManager,
    private val checkout: DoorLockCheckout,
) : ViewModel() {
    val paywallPending: StateFlow<Boolean> = trialManager.paywallPending

    /** Price string for the door-lock unlock product. */
    val formattedPrice: StateFlow<String> = checkout.formattedPrice

    /**
     * Dismissing only clears the pending flag and records no purchase.
     */
    fun dismiss() = trialManager.dismissPaywall()

    fun purchase(activity: Activity?): Boolean {
        // The paywall closes before checkout, even when no activity is available and the purchase
        // returns false.
        trialManager.dismissPaywall()
        return checkout.purchase(activity)
    }

    fun restore() {
        trialManager.dismissPaywall()
        checkout.restore()
    }
}
