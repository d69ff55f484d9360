/*
 * Applies the app's Material 3 theme for a given phone style and the system dark setting.
 * HybridDashTheme first stores the resolved theme and style in the shared ChrPalette object, then
 * builds the color scheme and typography from it, so those writes must come first. After
 * composition it sets the system bar icon contrast on the host Activity's window. It then wraps
 * content in MaterialTheme with rounded shapes for CLASSIC and cut-corner shapes for any other
 * style.
 */
package com.pelraria.hybriddash.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.pelraria.hybriddash.core.PhoneStyle
import com.pelraria.hybriddash.core.ui.ChrTheme

/**
 * Used only when style is CLASSIC; radii grow from 4 dp to 24 dp across the five Material size
 * slots.
 */
private val ClassicShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * Same sizes as ClassicShapes but with chamfered corners; chosen for every style other than
 * CLASSIC.
 */
private val ChrShapes = Shapes(
    extraSmall = CutCornerShape(4.dp),
    small = CutCornerShape(8.dp),
    medium = CutCornerShape(12.dp),
    large = CutCornerShape(16.dp),
    extraLarge = CutCornerShape(24.dp)
)

@Composable
fun HybridDashTheme(style: PhoneStyle = PhoneStyle.CLASSIC, content: @Composable () -> Unit) {
    val theme = ChrTheme.of(isSystemInDarkTheme())
    
    // Written on every recomposition; colorSchemeFor and the Typography getter read ChrPalette, so
    // these assignments must precede them.
    ChrPalette.theme = theme
    ChrPalette.style = style

    val view = LocalView.current
    // Skipped in layout previews, where there is no real window to adjust.
    if (!view.isInEditMode) {
        SideEffect {
            // If the context is not an Activity, the safe cast yields null and the bars are left
            // as they are.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, view)
                // A light bar appearance means dark icons, so a light theme gets dark icons and a
                // dark theme gets light ones.
                insetsController.isAppearanceLightStatusBars = theme.isDark.not()
                insetsController.isAppearanceLightNavigationBars = theme.isDark.not()
            }
        }
    }

    // Rebuild the themed subtree whenever the theme or the style changes
    key(theme, style) {
        MaterialTheme(
            colorScheme = colorSchemeFor(theme),
            typography = Typography,
            shapes = if (style == PhoneStyle.CLASSIC) ClassicShapes else ChrShapes,
            content = content
        )
    }
}

/**
 * Both branches pass the same ChrPalette colors, so they differ only in the defaults each builder
 * supplies for roles not set here, such as error and tertiary.
 */
private fun colorSchemeFor(theme: ChrTheme): ColorScheme =
    if (theme == ChrTheme.DARK) {
        darkColorScheme(
            background = ChrPalette.deepBackground,
            surface = ChrPalette.surface,
            surfaceVariant = ChrPalette.surfaceLit,
            primary = ChrPalette.electricFlow,
            secondary = ChrPalette.thermalFlow,
            onBackground = ChrPalette.textPrimary,
            onSurface = ChrPalette.textPrimary,
            onPrimary = ChrPalette.deepBackground,
            onSecondary = ChrPalette.deepBackground
        )
    } else {
        lightColorScheme(
            background = ChrPalette.deepBackground,
            surface = ChrPalette.surface,
            surfaceVariant = ChrPalette.surfaceLit,
            primary = ChrPalette.electricFlow,
            secondary = ChrPalette.thermalFlow,
            onBackground = ChrPalette.textPrimary,
            onSurface = ChrPalette.textPrimary,
            onPrimary = ChrPalette.deepBackground,
            onSecondary = ChrPalette.deepBackground
        )
    }
