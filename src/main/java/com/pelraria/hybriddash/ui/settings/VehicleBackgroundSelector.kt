/*
 * Callback that forwards a chosen VehicleBackgroundSelection to selectVehicleBackground, usable
 * where a (VehicleBackgroundSelection) -> Unit is expected.
 */
package com.pelraria.hybriddash.ui.settings

import com.pelraria.hybriddash.core.VehicleBackgroundSelection

internal class VehicleBackgroundSelector(private val viewModel: SettingsViewModel) : (VehicleBackgroundSelection) -> Unit {
    override fun invoke(selection: VehicleBackgroundSelection) {
        viewModel.selectVehicleBackground(selection)
    }
}
