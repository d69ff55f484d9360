/*
 * Renders a row of two equal-width tiles for picking the dashboard scene, offering only COMPACT
 * and GR_GT3. DashboardSceneSelector marks a tile as selected by comparing its scene with
 * selected, and passes taps back through onSelect. It keeps no state of its own, so the highlight
 * moves only when the caller passes the new scene back in as selected. Each tile is a chamfered
 * card containing a 16:9 Canvas sketch, with every coordinate a fraction of the canvas size, and a
 * one-line label underneath.
 */
package com.pelraria.hybriddash.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.render.DashScene
import com.pelraria.hybriddash.ui.theme.ChamferedShape
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.forStyle
import com.pelraria.hybriddash.ui.theme.labelSmall

/**
 * Selettore della skin della dashboard: due tessere selezionabili, ognuna
 * con una vignetta in scala della skin (Classic e Motorsport) e un'etichetta.
 */
@Composable
fun DashboardSceneSelector(
    selected: DashScene,
    onSelect: (DashScene) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Solo le due skin esposte in UI.
    val options = listOf(DashScene.COMPACT, DashScene.GR_GT3)
    // Weight 1f on each tile splits the width left after the 12 dp gap into equal halves. If
    // selected is neither listed scene, no tile is highlighted.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Order of the list gives left-to-right order of the tiles.
        options.forEach { scene ->
            DashboardSceneTile(
                scene = scene,
                isSelected = scene == selected,
                onSelect = onSelect,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * One card for one scene; it renders the selected or idle look from isSelected and calls onSelect
 * with its own scene on every tap, including a tap on the tile already selected.
 */
@Composable
private fun DashboardSceneTile(
    scene: DashScene,
    isSelected: Boolean,
    onSelect: (DashScene) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = ChamferedShape(cut = 8.dp)
    // Any scene outside the two listed falls back to the Classic label, so the when never leaves
    // the label unset.
    val label = when (scene) {
        DashScene.COMPACT -> forStyle(stringResource(R.string.settings_scene_classic))
        DashScene.GR_GT3 -> forStyle(stringResource(R.string.settings_scene_motorsport))
        else -> forStyle(stringResource(R.string.settings_scene_classic))
    }
    // Modifier order matters: clip comes first so the background and the press indication after it
    // are cut to the chamfer. The border is drawn over the background with the same shape. Padding
    // comes last, so the padded area is inside the clickable node and the whole card responds to
    // taps.
    Column(
        modifier = modifier
            .clip(shape)
            .background(
                if (isSelected) ChrPalette.selection else ChrPalette.deepBackground,
            )
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) ChrPalette.electricFlow else ChrPalette.surfaceLit,
                shape = shape,
            )
            .selectable(
                selected = isSelected,
                role = Role.RadioButton,
                onClick = { onSelect(scene) },
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Vignetta in scala della skin ────────────────────────────────
        // Rapporto 16:9 su sfondo scuro; i dettagli interni sono
        // approssimazioni che servono a far riconoscere la skin.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF0A0D11)),
        ) {
            // Canvas fills the 16:9 box, so sizes given as fractions of w and h scale with the
            // tile width. Stroke widths are in dp converted with toPx, so they stay the same
            // thickness at any tile size.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // Scenes without a branch draw nothing, leaving only the dark rounded box.
                when (scene) {
                    DashScene.COMPACT -> {
                        // Barra in alto.
                        val gearBarH = h * 0.12f
                        // Drawn first, so nothing else overlaps it: the top strip covers 0 to
                        // 0.12h and every later shape starts at 0.28h or lower.
                        drawRect(
                            color = Color(0xFF1E242C),
                            topLeft = Offset(0f, 0f),
                            size = Size(w, gearBarH),
                        )
                        // Arco a sinistra (centro al 28% della larghezza).
                        val arcRadius = h * 0.30f
                        // Radius is tied to h, not w, so the arc stays round. With h = 0.5625w it
                        // spans about 0.11w to 0.45w and 0.28h to 0.88h.
                        val arcCx = w * 0.28f
                        val arcCy = h * 0.58f
                        val arcTl = Offset(arcCx - arcRadius, arcCy - arcRadius)
                        val arcSize = Size(arcRadius * 2f, arcRadius * 2f)
                        // Track arc: starting at 135° and sweeping 270° reaches 405°, i.e. 45°,
                        // leaving a 90° gap at the bottom.
                        drawArc(
                            color = Color(0xFF1E242C),
                            startAngle = 135f, sweepAngle = 270f, useCenter = false,
                            topLeft = arcTl, size = arcSize,
                            style = Stroke(width = 3.dp.toPx()),
                        )
                        // Same bounds and stroke as the track, drawn after it so it sits on top;
                        // sweeping 160° from 135° ends at 295°, covering about 59% of the 270°
                        // track.
                        drawArc(
                            color = Color(0xFF7FD4FF),
                            startAngle = 135f, sweepAngle = 160f, useCenter = false,
                            topLeft = arcTl, size = arcSize,
                            style = Stroke(width = 3.dp.toPx()),
                        )
                        // Due barre verticali centrali con riempimento parziale.
                        val barTopY = h * 0.32f
                        // The bars start at 0.54w and 0.62w and are 0.04w wide, so they leave a
                        // gap of 0.04w between them.
                        val barW = w * 0.04f
                        val barX0 = w * 0.54f
                        val barX1 = w * 0.62f
                        val barH = h * 0.52f
                        // Tracks run from 0.32h to 0.84h.
                        drawRect(
                            color = Color(0xFF1E242C),
                            topLeft = Offset(barX0, barTopY),
                            size = Size(barW, barH),
                        )
                        // Fill runs from 0.44h to 0.72h, inside the track, drawn afterwards so it
                        // shows on top.
                        drawRect(
                            color = Color(0xFF7FD4FF),
                            topLeft = Offset(barX0, h * 0.44f),
                            size = Size(barW, h * 0.28f),
                        )
                        drawRect(
                            color = Color(0xFF1E242C),
                            topLeft = Offset(barX1, barTopY),
                            size = Size(barW, barH),
                        )
                        // The second fill runs from 0.50h to 0.72h, shorter than the first and
                        // with the same bottom edge.
                        drawRect(
                            color = Color(0xFFE8913A),
                            topLeft = Offset(barX1, h * 0.5f),
                            size = Size(barW, h * 0.22f),
                        )
                        // 4 celle a destra.
                        val cellW = w * 0.22f
                        val cellH = h * 0.11f
                        val cellX = w * 0.74f
                        val cellY0 = h * 0.28f
                        // Cells step 0.15h apart, starting at 0.28h, 0.43h, 0.58h and 0.73h. The
                        // last one ends at 0.84h, level with the bottom of the bars, and all span
                        // 0.74w to 0.96w.
                        repeat(4) { i ->
                            drawRoundRect(
                                color = Color(0xFF1E242C),
                                topLeft = Offset(cellX, cellY0 + i * (h * 0.15f)),
                                size = Size(cellW, cellH),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                            )
                        }
                    }
                    DashScene.GR_GT3 -> {
                        // 9 segmenti shift LED in alto (3 verde + 3 giallo + 3 rosso).
                        val segW = w * 0.06f
                        val segGap = w * 0.02f
                        val ledY = h * 0.08f
                        val ledH = h * 0.08f
                        val ledX0 = w * 0.14f
                        // Segment i starts at 0.14w + i·0.08w; i = 8 starts at 0.78w and ends at
                        // 0.84w, so the nine segments span 0.14w to 0.84w.
                        repeat(9) { i ->
                            val color = when {
                                // Indices 0–2 take the first colour, 3–5 the second, 6–8 the
                                // third.
                                i < 3 -> Color(0xFF00E676)
                                i < 6 -> Color(0xFFFFD600)
                                else -> Color(0xFFFF1744)
                            }
                            drawRect(
                                color = color,
                                topLeft = Offset(ledX0 + i * (segW + segGap), ledY),
                                size = Size(segW, ledH),
                            )
                        }
                        // Riquadro centrale (verde, bordo sottile).
                        val wheelSize = w * 0.20f
                        // The centre box spans 0.40w to 0.60w, so it is centred horizontally, and
                        // it spans 0.26h to 0.72h vertically.
                        val wheelX = w * 0.40f
                        val wheelY = h * 0.26f
                        drawRoundRect(
                            color = Color(0xFF00E676),
                            topLeft = Offset(wheelX, wheelY),
                            size = Size(wheelSize, h * 0.46f),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                            style = Stroke(width = 1.5.dp.toPx()),
                        )
                        // Due riquadri laterali come outline.
                        val digitW = w * 0.26f
                        val digitH = h * 0.44f
                        val digitTop = h * 0.28f
                        // The left box spans 0.08w to 0.34w and the right one 0.66w to 0.92w,
                        // mirror images of each other around the centre. Both span 0.28h to 0.72h,
                        // sharing their bottom edge with the centre box.
                        drawRoundRect(
                            color = Color(0xFF00E5FF),
                            topLeft = Offset(w * 0.08f, digitTop),
                            size = Size(digitW, digitH),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                        drawRoundRect(
                            color = Color(0xFFFF1744),
                            topLeft = Offset(w * 0.66f, digitTop),
                            size = Size(digitW, digitH),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                        // Striscia in basso.
                        val stripY = h * 0.84f
                        // The strip covers 0.10w to 0.90w and 0.84h to 0.92h, under every other
                        // shape in this scene.
                        drawRect(
                            color = Color(0xFF263238),
                            topLeft = Offset(w * 0.10f, stripY),
                            size = Size(w * 0.80f, h * 0.08f),
                        )
                    }
                    else -> { /* altre scene: nessuna vignetta */ }
                }
            }
        }
        // One line with an ellipsis keeps both tiles the same height whatever the label length.
        // Full width makes the centred text align with the thumbnail above it.
        Text(
            text = label,
            style = labelSmall,
            color = if (isSelected) ChrPalette.onSelection else ChrPalette.textPrimary,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
