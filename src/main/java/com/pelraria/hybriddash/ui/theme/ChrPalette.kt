package com.pelraria.hybriddash.ui.theme

import androidx.compose.ui.graphics.Color

import com.pelraria.hybriddash.core.PhoneStyle
import com.pelraria.hybriddash.core.ui.ChrTheme

/**
 * A paleta Chr global. O estilo ([style]) fica separado da cor ([theme]):
 * uma cor pode vir com qualquer estilo.
 *
 * O DADO (quais cores) vive em [ChrTheme]; aqui as cores viram [Color], junto
 * com os papéis que DEPENDEM de claro/escuro (a seleção, o perigo).
 */
object ChrPalette {

    /** O tema [ChrTheme] em uso; só alterado dentro do módulo. */
    var theme: ChrTheme = ChrTheme.DARK
        /**
         * Code outside this module can read the theme but cannot assign it, so every colour below
         * follows whatever the module last set.
         */
        internal set

    /** O estilo (CLASSIC ou outro) em uso; só alterado dentro do módulo. */
    var style: PhoneStyle = PhoneStyle.CLASSIC
        /**
         * The style is kept apart from the theme, so any colour set can be combined with any
         * style.
         */
        internal set

    /** Cor de SELEÇÃO; uma para temas escuros, outra para claros. */
    val selection: Color get() = Color(if (theme.isDark) 0xFF14394B else 0xFFD6ECF8)

    /** Texto em cima de [selection]. */
    val onSelection: Color get() = Color(if (theme.isDark) 0xFFBFE9FF else 0xFF0A5E92)

    /** Cor do PERIGO: vermelho fixo nos temas escuros; nos claros devolve o
     *  `grAccent` do tema. */
    val danger: Color get() = if (theme.isDark) Color(0xFFE15554) else Color(theme.grAccent)

    // As peças de cor deste tema — números VIVEM no [ChrTheme],
    // aqui só viram Color.
    val deepBackground: Color get() = Color(theme.deepBackground)
    /**
     * These are getters, not stored values, so each read builds a fresh Color from the current
     * theme. A theme change is seen at the next read, with nothing cached to refresh.
     */
    val surface: Color get() = Color(theme.surface)
    val surfaceLit: Color get() = Color(theme.surfaceLit)
    val electricFlow: Color get() = Color(theme.electricFlow)
    val thermalFlow: Color get() = Color(theme.thermalFlow)
    val regenFlow: Color get() = Color(theme.regenFlow)
    val grAccent: Color get() = Color(theme.grAccent)
    val textPrimary: Color get() = Color(theme.textPrimary)
    val textSecondary: Color get() = Color(theme.textSecondary)
    val carLine: Color get() = Color(theme.carLine)
}
