package com.pelraria.hybriddash.ui.license

// Référence à LicenseViewModel.releaseStoredVehicle() pour la section des paramètres de licence.
internal class ReleaseStoredVehicleAction(
    private val viewModel: LicenseViewModel,
) : () -> Unit {
    /**
     * Each invocation triggers a separate release request on the view model.
     */
    override fun invoke() {
        viewModel.releaseStoredVehicle()
    }
}
