/*
 * No-argument callback that forwards the lock-now request to the view model.
 */
package com.pelraria.hybriddash.ui.settings

internal class LockNowAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.lockNow()
    }
}
