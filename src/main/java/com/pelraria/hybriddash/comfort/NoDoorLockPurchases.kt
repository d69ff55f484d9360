package com.pelraria.hybriddash.comfort

import android.app.Activity
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [DoorLockPurchases] of the build without store billing: no price, no purchase flow and nothing
 * to restore, so the door-lock unlock stays unpaid.
 */
class NoDoorLockPurchases @Inject constructor() : DoorLockPurchases {
    override val formattedPrice: StateFlow<String> = MutableStateFlow("").asStateFlow()

    /** No billing here: no purchase flow starts. */
    override fun launchPurchase(activity: Activity?): Boolean = false

    /** No billing here: there is nothing to restore. */
    override fun restorePurchases() = Unit
}
