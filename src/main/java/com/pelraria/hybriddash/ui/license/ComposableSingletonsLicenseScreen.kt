/*
 * Holds composable lambdas that each render one Text from a string resource; because they are
 * properties of an object, every caller reuses the same lambda instance rather than creating a new
 * one.
 */
package com.pelraria.hybriddash.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelraria.hybriddash.R

// Lambdas composables réutilisées par LicenseScreen.
object ComposableSingletonsLicenseScreen {
    /**
     * Has no receiver, so it fits a plain label slot.
     */
    internal val licenseKeyLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.license_key_label))
    }

    /**
     * The RowScope receiver lets these lambdas fill button content slots.
     */
    internal val accessRetryButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.access_retry))
    }

    internal val restoreButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.door_lock_paywall_restore_button))
    }

    internal val unlockButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.purchase_unlock))
    }
}
