package com.pelraria.hybriddash.comfort

import com.pelraria.hybriddash.core.license.AccessLicense
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks the door-lock disclaimer, the lifetime unlock and the license trial. Exposes a
 * [StateFlow] of [DoorLockTrialState] that is recomputed when the user accepts the
 * disclaimer, unlocks lifetime access, or the license info changes.
 */
@Singleton
class DoorLockTrialManager @Inject constructor(
    private val preferences: DoorLockTrialPreferences,
    private val access: AccessLicense,
) {
    /**
     * SupervisorJob keeps a failed child from cancelling the license collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Seeded synchronously so trialState has a valid value before the first license emission.
     */
    private val _trialState = MutableStateFlow(computeState())
    val trialState: StateFlow<DoorLockTrialState> = _trialState.asStateFlow()

    /**
     * Whether the paywall should be shown; reset by [dismissPaywall].
     */
    private val _paywallPending = MutableStateFlow(false)
    val paywallPending: StateFlow<Boolean> = _paywallPending.asStateFlow()

    init {
        // A StateFlow emits its current value on collection, so one recompute happens right away
        // and then on each license change.
        scope.launch {
            access.info.collect {
                refreshState()
            }
        }
    }

    private fun computeState(): DoorLockTrialState {
        val info = access.info.value
        // A local lifetime flag and a license purchase both count as lifetime access.
        val lifetime = preferences.isLifetimePurchased || info.purchased
        // Trial is over when the license denies it, or it is ready but access is not allowed.
        val exhausted = !lifetime && (info.trialDenied || (info.trialReady && !info.accessAllowed))
        return DoorLockTrialState(
            disclaimerAccepted = preferences.disclaimerAccepted,
            upsellEligible = false,
            isLifetimeUnlocked = lifetime,
            trialUsesRemaining = info.trialRemaining ?: 0,
            isTrialExhausted = exhausted,
            isAutomationAllowed = preferences.disclaimerAccepted && (lifetime || info.accessAllowed),
            canConsumeTrialWrites = !exhausted,
            trialReady = info.trialReady,
        )
    }

    /**
     * Force a recompute of the trial state from the current preferences and license info.
     */
    fun refreshState() {
        _trialState.value = computeState()
    }

    /**
     * Mark the first-use disclaimer as accepted and immediately recompute state.
     */
    fun acceptDisclaimer() {
        preferences.disclaimerAccepted = true
        refreshState()
    }

    /**
     * Record a lifetime unlock, refresh the license, close the paywall and recompute state.
     */
    fun unlockLifetimeAccess() {
        // The preference is written first so the recompute and any refresh-driven update see
        // lifetime access.
        preferences.isLifetimePurchased = true
        access.refresh()
        dismissPaywall()
        refreshState()
    }

    /** Dismiss the paywall without recording a purchase. */
    fun dismissPaywall() {
        _paywallPending.value = false
    }
}
