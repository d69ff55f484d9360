/*
 * Draws dashboard sections. Section shows a header row above its content and, when collapsible,
 * toggles that content on a header tap. The expanded flag lives in rememberSaveable, so it
 * survives recomposition and saved-state restore. SectionCard separately paints a chamfered
 * surface with padding and the same 12 dp content spacing.
 */
package com.pelraria.hybriddash.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelraria.hybriddash.R

/**
 * The initial expanded value is computed only once, so a later change to collapsible or
 * defaultExpanded does not reset the saved state; with collapsible false, defaultExpanded is
 * ignored and the section stays open.
 */
@Composable
fun Section(
    title: String,
    accent: Color? = null,
    collapsible: Boolean = false,
    defaultExpanded: Boolean = true,
    content: @Composable () -> Unit,
) {
    // estado de colapso salvo; seções não colapsáveis ficam sempre abertas
    val expanded = rememberSaveable { mutableStateOf(if (!collapsible) true else defaultExpanded) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            // cabeçalho clicável só quando a seção é colapsável
            modifier = if (collapsible) Modifier.clickable { expanded.value = !expanded.value } else Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // barrinha de cor da seção, desenhada só quando há [accent]
            accent?.let {
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 12.dp)
                        .background(it),
                )
            }
            Text(title, color = ChrPalette.textSecondary, style = sectionLabel)
            // weight(1f) lets this hairline take all width left after the accent bar and title,
            // which pushes the show/hide label to the row's end.
            Box(
                Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(ChrPalette.surfaceLit),
            )
            // The label names the action a tap will perform: while expanded it reads as hide,
            // while collapsed as show.
            if (collapsible) Text(
                stringResource(if (expanded.value) R.string.action_hide else R.string.action_show),
                color = ChrPalette.electricFlow,
                style = labelSmall,
            )
        }
        // Collapsing removes content from composition, so any plain remember state inside it is
        // lost and rebuilt when the section reopens.
        if (expanded.value) content()
    }
}

/**
 * Um card de seção sobre [ChrPalette.surface] com forma chanfrada e preenchimento interno.
 */
@Composable
fun SectionCard(modifier: Modifier = Modifier.fillMaxWidth(), content: @Composable () -> Unit) =
    Column(
        modifier = modifier
            .background(ChrPalette.surface, ChamferedShape())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
