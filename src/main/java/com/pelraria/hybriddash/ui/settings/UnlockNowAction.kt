/*
 * No-argument callback forwarding the unlock-now request to the view model.
 */
package com.pelraria.hybriddash.ui.settings

internal class UnlockNowAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.unlockNow()
    }
}
