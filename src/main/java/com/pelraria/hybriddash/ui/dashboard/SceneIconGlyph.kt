package com.pelraria.hybriddash.ui.dashboard

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.SceneIcon
import com.pelraria.hybriddash.ui.theme.ChrPalette

/** L'icona di una famiglia di [SceneIcon]; NESSUNA non disegna nulla. */
@Composable
fun SceneIconGlyph(icon: SceneIcon, modifier: Modifier = Modifier, tint: Color = ChrPalette.textSecondary) {
    val resId = when (icon) {
        SceneIcon.BATTERIA -> R.drawable.ic_battery
        SceneIcon.ELETTRICO -> R.drawable.ic_bolt
        SceneIcon.TERMOMETRO -> R.drawable.ic_thermometer
        SceneIcon.CARBURANTE -> R.drawable.ic_fuel
        SceneIcon.GIRI -> R.drawable.ic_gauge
        SceneIcon.DISTANZA -> R.drawable.ic_route
        SceneIcon.MOTORE -> R.drawable.ic_engine
        SceneIcon.NESSUNA -> return
    }
    Icon(painterResource(resId), contentDescription = null, modifier = modifier, tint = tint)
}

