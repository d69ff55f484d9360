/*
 * Callback that passes a chosen device string to selectDevice.
 */
package com.pelraria.hybriddash.ui.settings

internal class DeviceSelector(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(device: String) {
        viewModel.selectDevice(device)
    }
}
