/*
 * Cases are checked in priority order. A purchase wins over a denied trial, which wins over trial
 * progress, and an unready trial means SETUP.
 */
package com.pelraria.hybriddash.core.license

/** Maps the license details to the app's [AccessStage]. */
fun ProLicenseInfo.accessStage(): AccessStage = when {
    purchased -> AccessStage.LICENSED
    trialDenied -> AccessStage.ASSIGNED
    trialReady && trialRemaining == 0 && !accessAllowed -> AccessStage.EXPIRED
    trialReady && trialRemaining == 0 -> AccessStage.FINAL_JOURNEY
    trialReady -> AccessStage.TRIAL
    else -> AccessStage.SETUP
}
