/*
 * Shows the drawable for a SceneIcon as a Material Icon: glyph() picks the glyph,
 * SceneIconSet.resId turns it into a resource id, and the tint defaults to the secondary text
 * colour.
 */
package com.pelraria.hybriddash.ui.dashboard

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.pelraria.hybriddash.core.SceneIcon
import com.pelraria.hybriddash.core.render.SceneIconSet
import com.pelraria.hybriddash.core.render.glyph
import com.pelraria.hybriddash.ui.theme.ChrPalette

/** L'icona di una famiglia di [SceneIcon]; NESSUNA non disegna nulla. */
@Composable
fun SceneIconGlyph(icon: SceneIcon, modifier: Modifier = Modifier, tint: Color = ChrPalette.textSecondary) {
    // A null glyph returns before anything is emitted, so the composable takes up no space.
    val glyph = icon.glyph() ?: return
    Icon(painterResource(SceneIconSet.resId(glyph)), contentDescription = null, modifier = modifier, tint = tint)
}

