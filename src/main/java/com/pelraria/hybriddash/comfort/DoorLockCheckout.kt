package com.pelraria.hybriddash.comfort

import android.app.Activity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

/**
 * Thin app-facing price/checkout singleton around the [DoorLockPurchases] boundary.
 */
@Singleton
class DoorLockCheckout @Inject constructor(
    private val purchases: DoorLockPurchases,
) {
    /** Price string for the door-lock unlock product. */
    val formattedPrice: StateFlow<String> = purchases.formattedPrice

    /** Start the purchase flow; `false` when [activity] is unavailable. */
    fun purchase(activity: Activity?): Boolean = activity?.let(purchases::launchPurchase) ?: false

    /** Request a restore of earlier purchases. */
    fun restore() {
        // Delegates directly; any result arrives through the purchases implementation.
        purchases.restorePurchases()
    }
}
