package com.pelraria.hybriddash.comfort

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/**
 * App-facing boundary for door-lock purchases, bound to a concrete implementation via DI.
 */
interface DoorLockPurchases {
    /** Formatted price string for the door-lock unlock product. */
    val formattedPrice: StateFlow<String>

    /**
     * Launch the purchase flow.
     * @return `true` if a purchase flow was started.
     */
    fun launchPurchase(activity: Activity?): Boolean

    /** Restore earlier purchases. */
    fun restorePurchases()
}
