package com.pelraria.hybriddash.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.labelSmall

/** Contenuto del bottone "Ripristina acquisti" della schermata a prova scaduta. */
private val restoreButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.door_lock_paywall_restore_button),
        color = ChrPalette.TextSecondary,
        style = labelSmall,
    )
}

/** Contenuto del bottone "Impostazioni" della schermata a prova scaduta. */
private val settingsButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.trial_expired_screen_settings_button),
        color = ChrPalette.TextPrimary,
        style = labelSmall,
    )
}
