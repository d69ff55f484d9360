package com.pelraria.hybriddash.comfort

/**
 * Door-lock trial and purchase state computed by [DoorLockTrialManager].
 */
data class DoorLockTrialState(
    val disclaimerAccepted: Boolean,
    val upsellEligible: Boolean,
    val isLifetimeUnlocked: Boolean,
    /** Trial logs left; 0 when unknown. */
    val trialUsesRemaining: Int,
    val isTrialExhausted: Boolean,
    /** Whether the door-lock automation may send commands. */
    val isAutomationAllowed: Boolean,
    val canConsumeTrialWrites: Boolean,
    val trialReady: Boolean,
)
