/*
 * Two page building blocks drawn in the theme palette. The first is a full-width top bar with a
 * back icon button and a title. The second is a full-width group column that puts a
 * secondary-coloured label above caller-supplied content. Both space their children 8 dp apart.
 */
package com.pelraria.hybriddash.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelraria.hybriddash.R

/** Barra in cima a una pagina: la freccia indietro ([onBack]) e il titolo. */
@Composable
fun PageTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            // The icon's content description comes from a string resource, so screen readers and
            // UI tests can find the back button by that text.
            Icon(
                painter = painterResource(R.drawable.ic_arrow_back),
                contentDescription = stringResource(R.string.action_back),
                tint = ChrPalette.textPrimary,
            )
        }
        Text(title, color = ChrPalette.textPrimary, style = titleMedium)
    }
}

/** Gruppo di una pagina: l'etichetta [title] sopra il contenuto. */
@Composable
fun PageGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label passes through forStyle before display. content() then runs in this Column's
        // scope, so its children stack under the label with the same 8 dp spacing.
        Text(forStyle(title), color = ChrPalette.textSecondary, style = sectionLabel)
        content()
    }
}
