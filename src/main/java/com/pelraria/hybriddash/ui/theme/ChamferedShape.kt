package com.pelraria.hybriddash.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.pelraria.hybriddash.core.PhoneStyle

/**
 * Forma chanfrada: fora de [PhoneStyle.CLASSIC] o canto superior direito é
 * cortado em bisel de tamanho [cut]; em [PhoneStyle.CLASSIC] volta a um
 * retângulo de cantos arredondados. O estilo é lido da paleta global
 * ([ChrPalette.style]).
 */
data class ChamferedShape(val cut: Dp = DEFAULT_CUT) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // In CLASSIC the same cut value becomes the corner radius of all four corners, so the
        // style is re-read on every outline request.
        if (ChrPalette.style == PhoneStyle.CLASSIC) {
            return RoundedCornerShape(cut).createOutline(size, layoutDirection, density)
        }
        // O corte não passa da metade da largura nem da altura.
        val c = with(density) { cut.toPx() }
            .coerceAtMost(size.width / 2f)
            .coerceAtMost(size.height / 2f)
        // Clockwise from the top-left corner, with only the top-right corner bevelled. For
        // example, width 100 px and c 12 px give a top edge to x=88, then a diagonal to (100, 12).
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width - c, 0f)
            lineTo(size.width, c)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        // A Generic outline is used because the path is neither a rectangle nor a rounded
        // rectangle.
        return Outline.Generic(path)
    }

    companion object {
        val DEFAULT_CUT = 12.dp
    }
}
