/*
 * Builds a full-screen dialog for choosing which SceneValue a dashboard slot shows, plus small
 * slot maps that can sit above its list. SceneValuePicker takes the selectable catalog and sorts
 * each value into a group with pickerGroup, dropping VUOTO. For each group, in enum order, it
 * emits a coloured header and one PickerRow per value, then ends with a separate "leave empty"
 * row. Every row shows the value's icon, its title, chips for the slots already using it, and the
 * live reading taken from the snapshot. ClassicSlotMap and Gt3SlotMap draw weighted grids of the
 * short code() labels, with the chosen slot highlighted.
 */
package com.pelraria.hybriddash.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.Gt3SlotPosition
import com.pelraria.hybriddash.core.SceneIcon
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.SlotPosizione
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.ui.common.rememberSceneCatalog
import com.pelraria.hybriddash.ui.dashboard.SceneIconGlyph
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.numericSmall
import com.pelraria.hybriddash.ui.theme.titleMedium

/**
 * Assigns each value to its picker section. VUOTO returns null, so the picker's mapNotNull drops
 * it and it can only be chosen through the dedicated empty row. The when is an expression with no
 * else branch, so every SceneValue constant must be listed here for the code to compile.
 */
fun SceneValue.pickerGroup(): SceneValueGroup? = when (this) {
    SceneValue.VUOTO -> null
    // Batteria
    SceneValue.CARICA,
    SceneValue.POTENZA_BATTERIA,
    SceneValue.TENSIONE_BATTERIA_HV,
    SceneValue.CORRENTE_BATTERIA_HV,
    SceneValue.TEMPERATURA_BATTERIA,
    SceneValue.VENTOLA_BATTERIA,
    SceneValue.CARICA_MAX_AMMESSA,
    SceneValue.CARICA_MIN_AMMESSA,
    SceneValue.TEMPERATURA_BATTERIA_1,
    SceneValue.TEMPERATURA_BATTERIA_2,
    SceneValue.TEMPERATURA_BATTERIA_3 -> SceneValueGroup.BATTERIA
    // Elettrico
    SceneValue.GIRI_MOTORE_ELETTRICO,
    SceneValue.COPPIA_MOTORE_ELETTRICO,
    SceneValue.TEMPERATURA_INVERTER,
    SceneValue.TENSIONE_12V,
    SceneValue.CORRENTE_12V,
    SceneValue.TEMPERATURA_12V -> SceneValueGroup.ELETTRICO
    // Termico
    SceneValue.STATO_MOTORE,
    SceneValue.GIRI,
    SceneValue.CARICO,
    SceneValue.POTENZA_TERMICA,
    SceneValue.ARIA,
    SceneValue.FARFALLA,
    SceneValue.ANTICIPO,
    SceneValue.TEMPERATURA_MOTORE,
    SceneValue.TEMPERATURA_OLIO,
    SceneValue.PRESSIONE_OLIO,
    SceneValue.TEMPERATURA_OLIO_CAMBIO,
    SceneValue.TEMPERATURA_CATALIZZATORE,
    SceneValue.TEMPERATURA_ARIA,
    SceneValue.PRESSIONE_BENZINA_ALTA,
    SceneValue.PRESSIONE_BENZINA_OBIETTIVO,
    SceneValue.PRESSIONE_BENZINA_BASSA,
    SceneValue.MANCATE_ACCENSIONI_1,
    SceneValue.MANCATE_ACCENSIONI_2,
    SceneValue.MANCATE_ACCENSIONI_3,
    SceneValue.MANCATE_ACCENSIONI_4,
    SceneValue.MANCATE_ACCENSIONI_TOTALE -> SceneValueGroup.TERMICO
    // Percorso
    SceneValue.CONSUMO_ISTANTANEO,
    SceneValue.MEDIA_VIAGGIO,
    SceneValue.DISTANZA,
    SceneValue.PERCENTUALE_EV,
    SceneValue.PEDALE,
    SceneValue.PRESSIONE_FRENI,
    SceneValue.TEMPERATURA_AMBIENTE,
    SceneValue.TEMPERATURA_ABITACOLO,
    SceneValue.FRENATA_RICHIESTA,
    SceneValue.FRENATA_ESEGUITA,
    SceneValue.VELOCITA_RUOTA_AS,
    SceneValue.VELOCITA_RUOTA_AD,
    SceneValue.VELOCITA_RUOTA_PS,
    SceneValue.VELOCITA_RUOTA_PD,
    SceneValue.DIFFERENZA_RUOTE -> SceneValueGroup.PERCORSO
}

/**
 * Accent colour for a group, used both for the section header text and for tinting the icons of
 * that section's rows. batteryGood is passed through Color(...), while the other three colours are
 * used as they are.
 */
private fun SceneValueGroup.accent(): Color = when (this) {
    SceneValueGroup.TERMICO -> ChrPalette.thermalFlow
    SceneValueGroup.ELETTRICO -> ChrPalette.electricFlow
    SceneValueGroup.BATTERIA -> Color(ChrPalette.theme.batteryGood)
    SceneValueGroup.PERCORSO -> ChrPalette.textPrimary
}

/** Codice compatto dello slot per la mappa di posizionamento. */
fun SlotPosizione.code(): String = when (this) {
    // These codes are drawn in ClassicSlotMap cells at 10sp with maxLines = 1, so they are kept to
    // one character.
    SlotPosizione.PRIMO -> "1"
    SlotPosizione.SECONDO -> "2"
    SlotPosizione.TERZO -> "3"
    SlotPosizione.QUARTO -> "4"
    SlotPosizione.FASCIA -> "F"
    SlotPosizione.SESTO -> "T"      // "T" = testata
    SlotPosizione.SETTIMO -> "E"    // "E" = EV
}

/**
 * Labels for Gt3SlotMap cells. They do not all echo the constant names: RIGHT_EXTRA shows "R3" and
 * RIGHT_EV shows "R4".
 */
fun Gt3SlotPosition.code(): String = when (this) {
    Gt3SlotPosition.TOP_RIGHT -> "TOP"
    Gt3SlotPosition.LEFT_1 -> "L1"
    Gt3SlotPosition.LEFT_2 -> "L2"
    Gt3SlotPosition.LEFT_3 -> "L3"
    Gt3SlotPosition.LEFT_4 -> "L4"
    Gt3SlotPosition.LEFT_BRAKE -> "BRK"
    Gt3SlotPosition.RIGHT_1 -> "R1"
    Gt3SlotPosition.RIGHT_2 -> "R2"
    Gt3SlotPosition.RIGHT_EXTRA -> "R3"
    Gt3SlotPosition.RIGHT_EV -> "R4"
    // RIGHT_3 and RIGHT_4 show "W" and "O", because "R3" and "R4" are already taken by RIGHT_EXTRA
    // and RIGHT_EV.
    Gt3SlotPosition.RIGHT_3 -> "W"
    Gt3SlotPosition.RIGHT_4 -> "O"
    Gt3SlotPosition.PILL_1 -> "B1"
    Gt3SlotPosition.PILL_2 -> "B2"
    Gt3SlotPosition.PILL_3 -> "B3"
    Gt3SlotPosition.PILL_4 -> "B4"
    Gt3SlotPosition.PILL_5 -> "B5"
    Gt3SlotPosition.PILL_6 -> "B6"
    Gt3SlotPosition.PILL_7 -> "B7"
}

/** Tutta la larghezza per il picker: ogni valore in una riga leggibile col valore live. */
@Composable
fun SceneValuePicker(
    title: String,
    subtitle: String,
    current: SceneValue,
    usedIn: Map<SceneValue, List<String>>,
    snapshot: VehicleSnapshot,
    units: DisplayUnits,
    onPick: (SceneValue) -> Unit,
    onDismiss: () -> Unit,
    /** Contenuto extra sopra la lista (es. la mappa posizioni). Opzionale. */
    map: (@Composable () -> Unit)? = null,
) {
    // groupBy keeps catalog order inside each group. For example, selectable [GIRI, CARICA, VUOTO,
    // ARIA] gives {TERMICO: [GIRI, ARIA], BATTERIA: [CARICA]}, with VUOTO dropped. The order of
    // the sections comes from SceneValueGroup.entries, not from this map.
    val selectable = rememberSceneCatalog().selectable
    val grouped = selectable
        .mapNotNull { value -> value.pickerGroup()?.let { it to value } }
        .groupBy({ it.first }, { it.second })
    // With usePlatformDefaultWidth off, the dialog is not narrowed to the platform width, so the
    // fillMaxSize column below covers the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // background comes before safeDrawingPadding, so the colour fills the area behind system
        // bars and cutouts while the content itself is inset.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ChrPalette.deepBackground)
                .safeDrawingPadding(),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The back arrow uses the same onDismiss as a back press or outside tap. The
                // padding comes after clickable, so the 4dp margin is part of the tap area.
                Text(
                    text = "←",
                    color = ChrPalette.textSecondary,
                    style = titleMedium,
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(4.dp),
                )
                Column {
                    Text(title, color = ChrPalette.textPrimary, style = titleMedium)
                    Text(subtitle, color = ChrPalette.textSecondary, style = labelSmall)
                }
            }
            // Contenuto fisso sopra la lista (LazyColumn): es. la mappa posizioni, che non
            // scorre insieme ai valori.
            if (map != null) {
                // The map sits outside the LazyColumn, so it stays fixed while the values scroll
                // under it.
                Box(Modifier.padding(horizontal = 16.dp).padding(bottom = 6.dp), contentAlignment = Alignment.TopStart) {
                    map()
                }
            }
            // weight(1f) gives the list only the height left after the header and map, so the list
            // scrolls instead of overflowing the column.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
            ) {
                // Lazy item keys must be unique across the whole list, or Compose throws. The
                // "header_" prefix and the "empty" key keep clear of value names, and each value
                // name appears once only if selectable holds no duplicates.
                SceneValueGroup.entries.forEach { group ->
                    val values = grouped[group].orEmpty()
                    // A group with no selectable values gets no header, so no empty section
                    // appears.
                    if (values.isEmpty()) return@forEach
                    item(key = "header_${group.name}") {
                        Text(
                            text = stringResource(group.titleRes).uppercase(),
                            color = group.accent(),
                            style = labelSmall.copy(
                                fontSize = 12.sp,
                                letterSpacing = 0.8.sp,
                            ),
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 6.dp),
                        )
                    }
                    // onPick runs before onDismiss, so the caller has the choice before the dialog
                    // closes. liveValue is recomputed whenever the picker recomposes with a new
                    // snapshot or new units.
                    items(values, key = { it.name }) { value ->
                        PickerRow(
                            value = value,
                            accent = group.accent(),
                            isCurrent = value == current,
                            usedIn = usedIn[value].orEmpty(),
                            liveValue = value.valoreTile(snapshot, units),
                            onClick = { onPick(value); onDismiss() },
                        )
                    }
                }
                // VUOTO never reaches grouped, so this row is the only way to clear a slot. It
                // uses the same selection colours as PickerRow's isCurrent when VUOTO is the
                // current value.
                item(key = "empty") {
                    // border and background are applied before clickable and the 12dp padding, so
                    // the whole framed box, padding included, responds to taps.
                    Text(
                        text = stringResource(R.string.picker_leave_empty),
                        color = if (current == SceneValue.VUOTO) ChrPalette.onSelection else ChrPalette.textSecondary,
                        style = labelSmall.copy(fontSize = 14.sp),
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .fillMaxWidth()
                            .border(1.dp, ChrPalette.surfaceLit, shape = RoundedCornerShape(10.dp))
                            .background(
                                if (current == SceneValue.VUOTO) ChrPalette.selection else Color.Transparent,
                                RoundedCornerShape(10.dp),
                            )
                            .clickable { onPick(SceneValue.VUOTO); onDismiss() }
                            .padding(12.dp),
                    )
                }
            }
        }
    }
}

/** Riga di un valore: icona, nome esteso, badge della posizione corrente e degli slot usati, valore live. */
@Composable
private fun PickerRow(
    value: SceneValue,
    accent: Color,
    isCurrent: Boolean,
    usedIn: List<String>,
    liveValue: String,
    onClick: () -> Unit,
) {
    // The background is applied before clickable so the ripple draws on top of it. heightIn(min =
    // 44.dp) keeps each row a comfortable touch target even with a one-line title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp)
            .background(
                if (isCurrent) ChrPalette.selection else ChrPalette.surface,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The empty 18dp Box stands in for a missing icon, so titles stay aligned with rows that
        // do have one.
        if (value.icona != SceneIcon.NESSUNA) {
            SceneIconGlyph(value.icona, Modifier.size(18.dp), accent)
        } else {
            Box(Modifier.size(18.dp))
        }
        // weight(1f) gives the title only the width left after the chips and live value, and
        // ellipsizes it, so those trailing items are never squeezed out.
        Text(
            text = stringResource(value.titleRes),
            color = if (isCurrent) ChrPalette.onSelection else ChrPalette.textPrimary,
            style = labelSmall.copy(fontSize = 14.sp),
            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The "here" chip comes first on the current row, then one chip per entry in usedIn in
        // list order. A value used in three slots shows three chips.
        if (isCurrent) UsageChip(stringResource(R.string.picker_here), highlighted = true)
        usedIn.forEach { UsageChip(it, highlighted = false) }
        // The 64dp minimum width lines up the right-aligned readings in one column across rows,
        // even when a reading is short.
        Text(
            text = liveValue,
            color = if (isCurrent) ChrPalette.onSelection else ChrPalette.textSecondary,
            style = numericSmall.copy(fontSize = 14.sp),
            maxLines = 1,
            textAlign = TextAlign.End,
            modifier = Modifier.widthIn(min = 64.dp),
        )
    }
}

/**
 * Small label showing a slot code or "here". RoundedCornerShape(50) rounds the corners by 50
 * percent, giving a pill shape. The highlighted variant takes the electricFlow border used by
 * highlighted map cells.
 */
@Composable
private fun UsageChip(text: String, highlighted: Boolean) {
    Text(
        text = text,
        color = if (highlighted) ChrPalette.onSelection else ChrPalette.textSecondary,
        style = labelSmall.copy(fontSize = 11.sp),
        maxLines = 1,
        modifier = Modifier
            .border(1.dp, if (highlighted) ChrPalette.electricFlow else ChrPalette.surfaceLit, RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** Cella della mappa, evidenziata quando è lo slot scelto. */
@Composable
private fun RowScope.MapCell(code: String, highlighted: Boolean, weight: Float = 1f) {
    // RowScope is needed for weight, which sets the cell's share of the row. When not highlighted,
    // then(Modifier) adds nothing, so only the chosen cell gets a border.
    Text(
        text = code,
        color = if (highlighted) ChrPalette.onSelection else ChrPalette.textSecondary,
        style = labelSmall.copy(fontSize = 10.sp),
        fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = Modifier
            .weight(weight)
            .background(
                if (highlighted) ChrPalette.selection else ChrPalette.surface,
                RoundedCornerShape(3.dp),
            )
            .then(
                if (highlighted) {
                    Modifier.border(1.5.dp, ChrPalette.electricFlow, RoundedCornerShape(3.dp))
                } else {
                    Modifier
                },
            )
            .padding(vertical = 4.dp),
    )
}

@Composable
private fun MapFrame(content: @Composable () -> Unit) {
    // Shared outer frame for both maps. The 3dp vertical spacing matches the 3dp horizontal
    // spacing inside each row, so the grid gaps are even.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ChrPalette.surface, RoundedCornerShape(10.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) { content() }
}

/**
 * Mappa del layout CLASSIC: in alto Fascia, Testata ed EV; sotto, il gauge a
 * sinistra e la colonna dei 4 slot secondari a destra.
 */
@Composable
fun ClassicSlotMap(highlight: SlotPosizione) {
    // All four cells in the top row weigh 1, so the row splits into quarters: F, T, a blank
    // quarter, then E at the far right, above the slot column.
    MapFrame {
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MapCell(SlotPosizione.FASCIA.code(), highlight == SlotPosizione.FASCIA)
            MapCell(SlotPosizione.SESTO.code(), highlight == SlotPosizione.SESTO)
            Box(Modifier.weight(1f))
            MapCell(SlotPosizione.SETTIMO.code(), highlight == SlotPosizione.SETTIMO)
        }
        listOf(
            SlotPosizione.PRIMO, SlotPosizione.SECONDO, SlotPosizione.TERZO, SlotPosizione.QUARTO,
        ).forEachIndexed { idx, slot ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each of the following rows is weighted 3 : 1, so the slot cell always takes the
                // rightmost quarter. Row 0 is [gauge(3) | 1], and row 2 is [blank(3) | 3]. The
                // gauge cell labels the drawing and is never highlighted.
                if (idx == 0) {
                    MapCell(stringResource(R.string.picker_map_gauge), highlighted = false, weight = 3f)
                } else {
                    Box(Modifier.weight(3f))
                }
                MapCell(slot.code(), highlight == slot)
            }
        }
    }
}

/** Cella della mappa GT3, evidenziata se è la posizione scelta. */
@Composable
private fun RowScope.Gt3Cell(position: Gt3SlotPosition, highlight: Gt3SlotPosition, weight: Float = 1f) {
    // Adapts a GT3 position to MapCell, highlighting the cell only when it equals the chosen
    // position.
    MapCell(position.code(), position == highlight, weight)
}

/**
 * Mappa del layout CLASSIC_GT3: TOP in alto a destra, laterali sx/dx attorno
 * al gauge, brake a sinistra, pillole nella riga in fondo.
 */
@Composable
fun Gt3SlotMap(highlight: Gt3SlotPosition) {
    // The first four rows each have weights summing to 6, so they share a six-column grid: 5+1,
    // 1+1+2+1+1, 1+1+2+1+1, 2+2+1+1. The pill row has seven cells of weight 1, so it splits into
    // sevenths and does not line up with the columns above.
    MapFrame {
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight-5 spacer pushes TOP into the sixth column, above RIGHT_2, RIGHT_EV and
            // RIGHT_4.
            Box(Modifier.weight(5f))
            Gt3Cell(Gt3SlotPosition.TOP_RIGHT, highlight)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Gt3Cell(Gt3SlotPosition.LEFT_1, highlight)
            Gt3Cell(Gt3SlotPosition.LEFT_2, highlight)
            // The gauge spans columns 3 and 4. The weight-2 boxes in the next two rows keep those
            // same columns empty under it.
            MapCell(stringResource(R.string.picker_map_gauge), highlighted = false, weight = 2f)
            Gt3Cell(Gt3SlotPosition.RIGHT_1, highlight)
            Gt3Cell(Gt3SlotPosition.RIGHT_2, highlight)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Gt3Cell(Gt3SlotPosition.LEFT_3, highlight)
            Gt3Cell(Gt3SlotPosition.LEFT_4, highlight)
            Box(Modifier.weight(2f))
            Gt3Cell(Gt3SlotPosition.RIGHT_EXTRA, highlight)
            Gt3Cell(Gt3SlotPosition.RIGHT_EV, highlight)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The brake cell has weight 2, so it spans columns 1 and 2, under LEFT_3 and LEFT_4.
            Gt3Cell(Gt3SlotPosition.LEFT_BRAKE, highlight, weight = 2f)
            Box(Modifier.weight(2f))
            Gt3Cell(Gt3SlotPosition.RIGHT_3, highlight)
            Gt3Cell(Gt3SlotPosition.RIGHT_4, highlight)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                Gt3SlotPosition.PILL_1, Gt3SlotPosition.PILL_2, Gt3SlotPosition.PILL_3,
                Gt3SlotPosition.PILL_4, Gt3SlotPosition.PILL_5, Gt3SlotPosition.PILL_6,
                Gt3SlotPosition.PILL_7,
            ).forEach { Gt3Cell(it, highlight) }
        }
    }
}
