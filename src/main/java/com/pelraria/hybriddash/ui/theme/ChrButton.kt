/*
 * Draws one themed button in one of four styles. The kind value picks which Material 3 button
 * composable is used and its colours. Shape, label, click handler, modifier and enabled flag are
 * passed the same way in every branch.
 */
package com.pelraria.hybriddash.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Botão do sistema Chr, na variante [kind], com a forma chanfrada da paleta.
 */
@Composable
fun ChrButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ChrButtonKind = ChrButtonKind.OUTLINED,
    enabled: Boolean = true,
) {
    // One shape value is built per composition and handed to every branch, so all four kinds share
    // the same 6 dp chamfered outline.
    val shape = ChamferedShape(6.dp)
    // The label is typed as a RowScope block because that is the content receiver Material 3
    // buttons take; each branch reuses it unchanged.
    val label: @Composable RowScope.() -> Unit = { Text(text, style = labelSmall) }
    when (kind) {
        ChrButtonKind.TONAL -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = ChrPalette.selection,
                contentColor = ChrPalette.onSelection,
            ),
            content = label,
        )
        // OUTLINED is the default kind, and it is the only branch that draws a border: 1 dp in the
        // palette's surfaceLit colour.
        ChrButtonKind.OUTLINED -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ChrPalette.textPrimary),
            border = BorderStroke(1.dp, ChrPalette.surfaceLit),
            content = label,
        )
        ChrButtonKind.TEXT -> TextButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.textButtonColors(contentColor = ChrPalette.electricFlow),
            content = label,
        )
        // DANGER reuses the filled Button with the palette's danger container, but its text is
        // fixed white instead of a palette colour.
        ChrButtonKind.DANGER -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = ChrPalette.danger,
                contentColor = Color.White,
            ),
            content = label,
        )
    }
}
