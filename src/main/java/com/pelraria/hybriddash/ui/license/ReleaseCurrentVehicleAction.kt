package com.pelraria.hybriddash.ui.license

// Référence à LicenseViewModel.releaseCurrentVehicle() pour la section des paramètres de licence.
internal class ReleaseCurrentVehicleAction(
    private val viewModel: LicenseViewModel,
) : () -> Unit {
    /**
     * Implements () -> Unit so it fits any plain click callback; every call forwards to the view
     * model.
     */
    override fun invoke() {
        viewModel.releaseCurrentVehicle()
    }
}
