/*
 * Defines the app's text styles: fixed numeric styles in a variable Archivo font, plus label
 * styles whose font depends on the current phone style. The style-dependent getters read
 * ChrPalette.style on each access, so they follow whatever HybridDashTheme last stored. Typography
 * builds a fresh Material Typography from them each time it is read.
 */
package com.pelraria.hybriddash.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelraria.hybriddash.core.PhoneStyle
import com.pelraria.hybriddash.core.R

/**
 * OpenType feature tag for tabular figures, which gives every digit the same advance width so
 * changing readouts do not shift sideways.
 */
private const val TABULAR_NUMBERS = "tnum"

@OptIn(ExperimentalTextApi::class)
private val Archivo = FontFamily(
    Font(
        R.font.archivo_variable,
        FontWeight.Normal,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(450),
            FontVariation.width(84f)
        )
    ),
    Font(
        R.font.archivo_variable,
        FontWeight.Medium,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(620),
            FontVariation.width(118f)
        )
    )
)

/**
 * The numeric styles ignore ChrPalette.style and look the same in every style.
 */
val NumericLarge = TextStyle(
    fontSize = 48.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = Archivo,
    fontFeatureSettings = TABULAR_NUMBERS
)

val numericMedium = TextStyle(
    fontSize = 28.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = Archivo,
    fontFeatureSettings = TABULAR_NUMBERS
)

val numericSmall = TextStyle(
    fontSize = 20.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = Archivo,
    fontFeatureSettings = TABULAR_NUMBERS
)

private val ModernSectionLabel = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = Archivo,
    letterSpacing = 0.5.sp
)

private val ModernLabelSmall = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = Archivo
)

private val ClassicSectionLabel = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Default
)

private val ClassicLabelSmall = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.Default
)

/**
 * Evaluated on each read, so a value captured before HybridDashTheme sets the style keeps the old
 * choice.
 */
val sectionLabel: TextStyle
    get() = if (ChrPalette.style == PhoneStyle.CLASSIC) 
        ClassicSectionLabel 
    else 
        ModernSectionLabel

val labelSmall: TextStyle
    get() = if (ChrPalette.style == PhoneStyle.CLASSIC) 
        ClassicLabelSmall 
    else 
        ModernLabelSmall

/**
 * Follows labelSmall's style choice, enlarged from 14 sp to 16 sp.
 */
val titleMedium: TextStyle
    get() = labelSmall.copy(fontSize = 16.sp)

/**
 * Only bodyLarge and bodyMedium are overridden; every other slot keeps the Material defaults.
 */
val Typography: Typography
    get() = Typography(
        bodyLarge = titleMedium,
        bodyMedium = labelSmall
    )

/**
 * Il testo nella forma dello stile corrente: invariato in CLASSIC, in maiuscolo negli altri stili.
 */
fun forStyle(text: String): String =
    if (ChrPalette.style == PhoneStyle.CLASSIC) text else text.uppercase()
