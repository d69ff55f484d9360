/*
 * Keeps the settings screen's composable lambdas as properties of one object, so each is built
 * once and every read returns the same instance. The card lambda wraps the adapter recommendation
 * section in a SectionCard.
 */
package com.pelraria.hybriddash.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.SectionCard
import com.pelraria.hybriddash.ui.theme.labelSmall

// Shared composable lambdas used by the settings screen.
internal object SettingsScreenSingletons {
    /**
     * adapterRecommendationContent is read only when this lambda runs, after the object is fully
     * initialized. Reading it eagerly here would find it unassigned, because it is declared
     * further down.
     */
    val adapterRecommendationCard: @Composable ColumnScope.() -> Unit = {
        SectionCard(
            content = adapterRecommendationContent
        )
    }

    /**
     * The RowScope receiver means only row-scoped slots can take this lambda.
     */
    val gt3ResetText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                R.string.settings_gt3_reset
            ),
            style = labelSmall,
            color = ChrPalette.electricFlow,
        )
    }

    val adapterRecommendationContent: @Composable () -> Unit = {
        AdapterRecommendationSection()
    }
}
