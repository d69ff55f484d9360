package com.pelraria.hybriddash.comfort

import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.comfort.DoorLockController
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

/**
 * Gates door-lock automation on the current trial/access state of [DoorLockTrialManager].
 */
@Singleton
class DoorLockAccessCoordinator @Inject constructor(
    private val doorLockController: DoorLockController,
    private val trialManager: DoorLockTrialManager,
    private val repository: VehicleRepository,
    private val purchases: DoorLockPurchases,
) {
    /** Installs the automation gate on the door-lock controller. */
    fun start(scope: CoroutineScope) {
        // The gate is read on every check, so later trial-state changes apply without reinstalling
        // it.
        doorLockController.setAutomationAllowedGate { trialManager.trialState.value.isAutomationAllowed }
    }
}
