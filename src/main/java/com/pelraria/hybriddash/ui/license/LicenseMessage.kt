package com.pelraria.hybriddash.ui.license

import com.pelraria.hybriddash.core.license.ActivationResult

/** Résultat d'une activation ou d'une libération de licence. */
sealed interface LicenseMessage {
    data class Activation(val result: ActivationResult) : LicenseMessage

    /**
     * Carries only success or failure, so the failure reason is not available to the screen.
     */
    data class Release(val success: Boolean) : LicenseMessage
}
