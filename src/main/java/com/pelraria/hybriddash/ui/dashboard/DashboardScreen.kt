/*
 * Draws the phone dashboard: it collects the view model's flows, shows license activation or the
 * paywall when those apply, and otherwise hands the snapshot and display settings to
 * DashboardRenderer on a Canvas. A 33 ms ticker keeps nowMillis moving, so staleness is
 * re-evaluated even when no new data arrives. Taps toggle the scene override, and vertical drags
 * set the dense scroll offset. Long presses go through compactSlotAt or gt3SlotAt, which repeat
 * the renderer's layout arithmetic to find the slot under the finger and open SceneValuePicker for
 * it. Below the canvas, SummaryCells formats the fixed readings into wrapping cells, with a
 * placeholder for missing values.
 */
package com.pelraria.hybriddash.ui.dashboard

import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.Gt3SlotPosition
import com.pelraria.hybriddash.core.SlotPosizione
import com.pelraria.hybriddash.core.TransportType
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.calc.InstantConsumption
import com.pelraria.hybriddash.core.calc.SpeedSource
import com.pelraria.hybriddash.core.render.CarImageProvider
import com.pelraria.hybriddash.core.render.DashScene
import com.pelraria.hybriddash.core.render.DashTypeface
import com.pelraria.hybriddash.core.render.DashboardRenderer
import com.pelraria.hybriddash.core.render.DashboardRendererStrings
import com.pelraria.hybriddash.core.render.Freshness
import com.pelraria.hybriddash.core.render.SceneIconSet
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.ui.license.LicenseActivationScreen
import com.pelraria.hybriddash.ui.settings.ClassicSlotMap
import com.pelraria.hybriddash.ui.settings.Gt3SlotMap
import com.pelraria.hybriddash.ui.settings.SceneValuePicker
import com.pelraria.hybriddash.ui.settings.code
import com.pelraria.hybriddash.ui.theme.ChrPalette
import com.pelraria.hybriddash.ui.theme.labelSmall
import com.pelraria.hybriddash.ui.theme.numericSmall
import com.pelraria.hybriddash.core.R as CoreR
import kotlinx.coroutines.delay

/**
 * La dashboard del telefono: la scena disegnata da [DashboardRenderer] con i dati dal vivo, le
 * celle riassuntive sotto, e i collegamenti a impostazioni e ricerca segnali.
 *
 * Un tocco passa dalla scena preferita alla densa e ritorno; una pressione lunga su un valore
 * apre il picker per riassegnarlo. Con la licenza da attivare o la prova finita mostra invece
 * l'attivazione o il paywall.
 */
@Composable
fun DashboardScreen(
    onOpenSettings: () -> Unit,
    onOpenDiscovery: () -> Unit,
    viewModel: DashboardViewModel = hiltViewModel(),
) {
    // These three flows are collected before the gates because the license and trial checks need
    // them; the others are collected only once the dashboard itself is shown.
    val snapshot by viewModel.snapshot.collectAsStateWithLifecycle()
    val trialState by viewModel.trialState.collectAsStateWithLifecycle()
    val formattedPrice by viewModel.formattedPrice.collectAsStateWithLifecycle()

    // License activation takes precedence over the trial check, so when both apply only the
    // activation screen appears. Each early return keeps the dashboard's state, ticker and
    // gestures out of composition.
    if (snapshot.licenseRequired) {
        LicenseActivationScreen(onOpenSettings = onOpenSettings)
        return
    }
    // Either the snapshot's flag or the trial state's exhaustion is enough to show the paywall;
    // purchase and restore go straight to the view model.
    if (snapshot.trialExpired || trialState.isTrialExhausted) {
        TrialExpiredScreen(
            formattedPrice = formattedPrice,
            onOpenSettings = onOpenSettings,
            onPurchase = viewModel::purchase,
            onRestore = viewModel::restore,
        )
        return
    }

    val context = LocalContext.current
    val transportType by viewModel.transportType.collectAsStateWithLifecycle()
    val units by viewModel.units.collectAsStateWithLifecycle()
    val showConsumptionTrend by viewModel.showConsumptionTrend.collectAsStateWithLifecycle()
    val highlightFrictionBrakeBar by viewModel.highlightFrictionBrakeBar.collectAsStateWithLifecycle()
    val showFrictionBrakeIcon by viewModel.showFrictionBrakeIcon.collectAsStateWithLifecycle()
    val slots by viewModel.slots.collectAsStateWithLifecycle()
    val defaultDashScene by viewModel.defaultDashScene.collectAsStateWithLifecycle()
    val gt3Slots by viewModel.gt3Slots.collectAsStateWithLifecycle()
    val vehicleModel by viewModel.vehicleModel.collectAsStateWithLifecycle()

    // The typeface, icon set and strings are loaded once per Context and reused by every frame;
    // without remember they would be reloaded on each recomposition.
    val renderer = remember(context) {
        DashboardRenderer(
            DashTypeface.load(context),
            SceneIconSet.load(context),
            DashboardRendererStrings.fromContext(context),
        )
    }
    // The car image is looked up again only when the vehicle model changes; with no model the mark
    // stays null, and the renderer receives null.
    val mark = remember(vehicleModel) { vehicleModel?.let { CarImageProvider.mark(context, it) } }
    // null segue la scena preferita; un tocco la alterna con la densa, come sulla superficie
    // dell'auto.
    var sceneOverride by rememberSaveable { mutableStateOf<DashScene?>(null) }
    // An override survives configuration changes through rememberSaveable, while with no override
    // the scene follows defaultDashScene as it changes.
    val scene = sceneOverride ?: defaultDashScene
    // This is the scroll offset in pixels for the dense scene only: taps reset it to 0 and drags
    // clamp it to the renderer's maximum. It is not saveable, so it restarts at 0 after
    // recreation.
    var scrollOffsetY by remember { mutableFloatStateOf(0f) }
    var menuVisible by rememberSaveable { mutableStateOf(false) }
    // A non-null position opens the matching picker at the bottom of this function; these use
    // remember, not rememberSaveable, so an open picker is dropped when the activity is recreated.
    var pickingSlot by remember { mutableStateOf<SlotPosizione?>(null) }
    var pickingGt3Slot by remember { mutableStateOf<Gt3SlotPosition?>(null) }
    // Un fotogramma ogni 33 ms, come il loop della superficie dell'auto: lo smorzamento dei giri
    // GT3 e il controllo dei dati fermi avanzano anche quando lo snapshot non cambia.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once and runs until the screen leaves composition, which
    // cancels the delay. nowMillis is read only inside the draw block, so each tick invalidates
    // the Canvas drawing.
    LaunchedEffect(Unit) {
        while (true) {
            delay(33)
            nowMillis = System.currentTimeMillis()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChrPalette.deepBackground)
            .safeDrawingPadding(),
    ) {
        // In the status row the connection label takes the remaining width, which pushes the links
        // and the menu toggle to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = connectionLabel(snapshot.connectionState),
                color = ChrPalette.textSecondary,
                style = labelSmall,
                modifier = Modifier.weight(1f),
            )
            // The settings and discovery links appear only while the menu is open; menuVisible is
            // saveable, so the choice survives rotation.
            if (menuVisible) {
                Text(
                    stringResource(R.string.dashboard_settings_link),
                    color = ChrPalette.electricFlow,
                    style = labelSmall,
                    modifier = Modifier.clickable(onClick = onOpenSettings),
                )
                Text(
                    stringResource(R.string.dashboard_discovery_link),
                    color = ChrPalette.electricFlow,
                    style = labelSmall,
                    modifier = Modifier.clickable(onClick = onOpenDiscovery),
                )
            }
            Text(
                stringResource(if (menuVisible) R.string.dashboard_menu_hide else R.string.dashboard_menu_show),
                color = ChrPalette.textPrimary,
                style = labelSmall,
                modifier = Modifier.clickable { menuVisible = !menuVisible },
            )
        }

        // With the 800/480 ratio, a 360 dp wide area gives a canvas about 216 dp tall; fill =
        // false lets it stay smaller than the weighted space instead of stretching to fill it.
        Canvas(
            modifier = Modifier
                // Le scene sono disegnate per la superficie orizzontale dell'auto: COMPACT e GR_GT3
                // ne prendono le proporzioni, la densa scorre su tutto lo spazio.
                .then(
                    if (scene == DashScene.DENSE) Modifier.fillMaxWidth().weight(1f)
                    else Modifier.weight(1f, fill = false).aspectRatio(CAR_SURFACE_ASPECT_RATIO).align(Alignment.CenterHorizontally),
                )
                .pointerInput(scene, defaultDashScene) {
                    // The input is keyed on scene and defaultDashScene so the gesture coroutine
                    // restarts with current values; otherwise a tap would compute the toggle from
                    // an old scene. From DENSE a tap goes back to the preferred scene, and from
                    // any other scene it goes to DENSE; when the preferred scene is DENSE, a tap
                    // stays on DENSE. Long presses use the pointer area's pixel size, which is the
                    // Canvas size.
                    detectTapGestures(
                        onTap = {
                            sceneOverride = if (scene == DashScene.DENSE) defaultDashScene else DashScene.DENSE
                            scrollOffsetY = 0f
                        },
                        onLongPress = { offset ->
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()
                            when (scene) {
                                // Either hit test may return null for a point outside every slot,
                                // which leaves the picker closed.
                                DashScene.COMPACT -> pickingSlot = compactSlotAt(offset.x, offset.y, w, h)
                                DashScene.GR_GT3 -> pickingGt3Slot = gt3SlotAt(offset.x, offset.y, w, h)
                                // The dense scene has no reassignable slots, so long presses there
                                // do nothing.
                                DashScene.DENSE -> Unit
                            }
                        },
                    )
                }
                .pointerInput(scene) {
                    // Dragging the finger down (positive dragAmount) lowers the offset: from 100
                    // px, a 30 px drag down gives 70. The result is clamped to 0..denseMaxScrollY
                    // for the current pixel size, and other scenes ignore drags.
                    detectVerticalDragGestures { _, dragAmount ->
                        if (scene == DashScene.DENSE) {
                            val max = renderer.denseMaxScrollY(Rect(0, 0, size.width, size.height))
                            scrollOffsetY = (scrollOffsetY - dragAmount).coerceIn(0f, max)
                        }
                    }
                },
        ) {
            // Each frame redraws the whole scene from the current snapshot and settings. Staleness
            // compares nowMillis with the snapshot's timestamp, so it can turn true while no new
            // snapshot arrives.
            drawIntoCanvas { canvas ->
                renderer.draw(
                    canvas.nativeCanvas,
                    size.width.toInt(),
                    size.height.toInt(),
                    null,
                    snapshot,
                    Freshness.isStale(nowMillis, snapshot.timestampMillis),
                    transportType != TransportType.BLUETOOTH,
                    units,
                    showConsumptionTrend,
                    slots,
                    ChrPalette.theme,
                    mark,
                    scene,
                    scrollOffsetY,
                    highlightFrictionBrakeBar,
                    showFrictionBrakeIcon,
                    gt3Slots = gt3Slots,
                )
            }
        }

        Text(
            stringResource(R.string.dashboard_hint_dense_and_hold),
            color = ChrPalette.textSecondary,
            style = labelSmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // The summary cells sit outside the Canvas and update through normal recomposition when
        // the snapshot or units change.
        SummaryCells(snapshot, units)
    }

    // usedIn maps each value to the codes of the other classic positions that already show it: if
    // PRIMO and TERZO both hold X while SECONDO is being edited, X maps to those two codes.
    // Picking writes through the view model, and dismiss clears the state, which closes the
    // picker.
    pickingSlot?.let { position ->
        SceneValuePicker(
            title = stringResource(R.string.picker_slot_title),
            subtitle = stringResource(R.string.picker_subtitle_classic),
            current = position.leggi(slots),
            usedIn = SlotPosizione.entries.filter { it != position }
                .groupBy({ it.leggi(slots) }, { it.code() }),
            snapshot = snapshot,
            units = units,
            onPick = { viewModel.selectSlot(position, it) },
            onDismiss = { pickingSlot = null },
            map = { ClassicSlotMap(highlight = position) },
        )
    }
    // The GT3 layout follows the same flow, over every Gt3SlotPosition other than the one being
    // edited.
    pickingGt3Slot?.let { position ->
        SceneValuePicker(
            title = stringResource(R.string.picker_slot_title),
            subtitle = stringResource(R.string.picker_subtitle_gt3),
            current = position.leggi(gt3Slots),
            usedIn = Gt3SlotPosition.entries.filter { it != position }
                .groupBy({ it.leggi(gt3Slots) }, { it.code() }),
            snapshot = snapshot,
            units = units,
            onPick = { viewModel.selectGt3Slot(position, it) },
            onDismiss = { pickingGt3Slot = null },
            map = { Gt3SlotMap(highlight = position) },
        )
    }
}

/** Le proporzioni della superficie dell'auto (800x480) per cui sono disegnate le scene. */
private const val CAR_SURFACE_ASPECT_RATIO = 800f / 480f

/**
 * Connected, Connecting and any Error each map to their own string; every other state shows the
 * disconnected title.
 */
@Composable
private fun connectionLabel(state: ConnectionState): String = when (state) {
    ConnectionState.Connected -> stringResource(R.string.connection_state_connected)
    ConnectionState.Connecting -> stringResource(R.string.connection_state_connecting)
    is ConnectionState.Error -> stringResource(R.string.connection_state_error)
    else -> stringResource(R.string.dashboard_disconnected_title)
}

/** Le celle riassuntive sotto la scena, fisse: velocità, potenze, stadio, viaggio. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SummaryCells(snapshot: VehicleSnapshot, units: DisplayUnits) {
    // The speed cell's label names where the speed comes from; with no known source it falls back
    // to the unit's speed label.
    val speedSource = when (snapshot.speedSource) {
        SpeedSource.WHEEL_ABS -> stringResource(R.string.dashboard_speed_source_wheel_abs)
        SpeedSource.STANDARD_PID -> stringResource(R.string.dashboard_speed_source_standard_pid)
        SpeedSource.GPS -> stringResource(R.string.dashboard_speed_source_gps)
        null -> units.distance.speedLabel
    }
    // A saturated reading shows a fixed text instead of a number, electric-only driving shows its
    // own text, and NotAvailable becomes null so the cell shows the placeholder.
    val consumption = when (val instant = snapshot.instantConsumption) {
        is InstantConsumption.Value -> if (instant.saturated) {
            stringResource(R.string.dashboard_consumption_saturated)
        } else {
            units.consumption.formatInstant(instant)
        }
        InstantConsumption.Electric -> stringResource(R.string.dashboard_consumption_electric)
        InstantConsumption.NotAvailable -> null
    }
    // A value is null when its reading is missing, except trip distance, which is formatted
    // without a null check. Numbers get one decimal in the default locale, so 12.34 kW shows as
    // 12.3, or 12,3 where the decimal separator is a comma. The airflow cell's label is the unit
    // string, and its value carries no unit.
    val cells = listOf(
        ValueCell(speedSource, snapshot.speedKmh?.let { "${units.distance.speedFromKmh(it)} ${units.distance.speedLabel}" }, TileIcon.GAUGE),
        ValueCell(stringResource(R.string.dashboard_power_label), snapshot.batteryPowerKw?.let { "%.1f %s".format(it, stringResource(R.string.dashboard_battery_power_unit)) }, TileIcon.ELECTRIC),
        ValueCell(stringResource(R.string.dashboard_thermal_label), snapshot.thermalPowerKw?.let { "%.1f %s".format(it, stringResource(R.string.dashboard_thermal_power_unit)) }, TileIcon.ENGINE),
        ValueCell(stringResource(R.string.dashboard_warmup_stage_label), snapshot.engineWarmupStage?.label, TileIcon.TEMPERATURE),
        ValueCell(units.consumption.label, consumption, TileIcon.CONSUMPTION),
        ValueCell(stringResource(R.string.dashboard_section_trip), "%.1f %s".format(units.distance.fromKm(snapshot.tripDistanceKm), units.distance.label), TileIcon.DISTANCE),
        ValueCell(stringResource(R.string.dashboard_maf_unit), snapshot.mafGramsPerSec?.let { "%.1f".format(it) }, TileIcon.AIRFLOW),
    )
    // FlowRow wraps the cells onto as many lines as the width needs, with each cell at least 96 dp
    // wide.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The placeholder is read once here because any cell with a null value needs it.
        val placeholder = stringResource(R.string.dashboard_placeholder)
        cells.forEach { cell ->
            Row(
                modifier = Modifier.widthIn(min = 96.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is optional; a cell without one shows only its two text lines.
                cell.icon?.let { icon ->
                    Icon(painterResource(icon.drawable()), contentDescription = null, modifier = Modifier.size(16.dp), tint = ChrPalette.textSecondary)
                }
                Column {
                    Text(cell.label, color = ChrPalette.textSecondary, style = labelSmall)
                    Text(cell.value ?: placeholder, color = ChrPalette.textPrimary, style = numericSmall)
                }
            }
        }
    }
}

/**
 * Each tile icon maps to one drawable from the core module. The when has no else, so adding a
 * TileIcon value needs a new branch here.
 */
private fun TileIcon.drawable(): Int = when (this) {
    TileIcon.CONSUMPTION -> CoreR.drawable.ic_fuel
    TileIcon.TEMPERATURE -> CoreR.drawable.ic_thermometer
    TileIcon.ELECTRIC -> CoreR.drawable.ic_bolt
    TileIcon.DISTANCE -> CoreR.drawable.ic_route
    TileIcon.GAUGE -> CoreR.drawable.ic_gauge
    TileIcon.AIRFLOW -> CoreR.drawable.ic_airflow
    TileIcon.ENGINE -> CoreR.drawable.ic_engine
}

/**
 * Lo slot della scena COMPACT sotto il punto, con la disposizione di [DashboardRenderer]: la
 * colonna dei quattro slot a sinistra, la fascia di riepilogo in alto a destra.
 */
private fun compactSlotAt(x: Float, y: Float, w: Float, h: Float): SlotPosizione? {
    // At 800x480 this gives pad = round(19.2) = 19, columnW = 272, rowH = (480 - 38 - 48) / 4 =
    // 98.5, rightX = 291 and third = (800 - 19 - 291) / 3 ≈ 163.3.
    val pad = Math.round(minOf(w, h) * 0.04f).toFloat()
    val columnW = Math.round(w * 0.34f).toFloat()
    val rowH = (h - pad * 2f - h * 0.10f) / 4f
    val rightX = columnW + pad
    val third = (w - pad - rightX) / 3f
    // In the left column the row is (y - pad) / rowH truncated: y = 250 gives 231 / 98.5 = 2.3, so
    // TERZO, and anything past the fourth row gets null from getOrNull. The right band runs from
    // pad to pad + round(24 % of h) and splits into equal thirds: x = 500 gives (500 - 291) /
    // 163.3 = 1.3, so SESTO. Points between the column and rightX, or below the band, return null.
    return when {
        x < columnW && y >= pad -> listOf(SlotPosizione.PRIMO, SlotPosizione.SECONDO, SlotPosizione.TERZO, SlotPosizione.QUARTO)
            .getOrNull(((y - pad) / rowH).toInt())
        x >= rightX && y >= pad && y <= pad + Math.round(h * 0.24f) ->
            listOf(SlotPosizione.FASCIA, SlotPosizione.SESTO, SlotPosizione.SETTIMO).getOrNull(((x - rightX) / third).toInt())
        else -> null
    }
}

/** Il riquadro GT3 sotto il punto, con le proporzioni di Gt3DashboardRenderer. */
private fun gt3SlotAt(x: Float, y: Float, w: Float, h: Float): Gt3SlotPosition? {
    // A shape narrower than 1.35:1 switches to the split proportions. At 800x480 the ratio is
    // 1.67, so it is not split: areaTop = 31.2, topH = 81.6, middleY = 122.4, middleH = 264,
    // centralX = 328, rx = 488 and tilesH ≈ 163.7.
    val split = w / h < 1.35f
    val areaTop = h * 0.065f
    val topH = h * 0.17f
    val middleY = areaTop + topH + h * 0.02f
    val middleH = h * 0.55f
    val centralW = if (split) w * 0.16f else w * 0.18f
    val centralX = (w - centralW) / 2f
    val lx = w * 0.02f
    val rx = centralX + centralW + w * 0.02f
    val tilesH = middleH * 0.62f
    return when {
        // Only the right part of the top band is a slot: at 800x480, padding = 64 and avgX = 64 +
        // 672 × 0.72 ≈ 547.8, so x from 547.8 to 736 picks TOP_RIGHT. The strip between this band
        // and middleY falls to the else branch and returns null.
        y in areaTop..(areaTop + topH) -> {
            val padding = if (split) w * 0.03f else w * 0.08f
            val activeW = w - padding * 2
            val avgX = padding + activeW * ((if (split) 0.26f else 0.28f) + 0.44f)
            if (x >= avgX && x <= w - padding) Gt3SlotPosition.TOP_RIGHT else null
        }
        y in middleY..(middleY + middleH) -> {
            val left = x < centralX
            val blockX = if (left) lx else rx
            val blockW = if (left) centralX - lx - w * 0.02f else w * 0.98f - rx
            // A point inside the central column (328 to 488 at 800x480), or left of lx, returns
            // null from the whole function.
            if ((left && x < lx) || (!left && x < rx)) return null
            // Each block splits into two equal columns. At 800x480 both blocks are 296 wide, so x
            // = 200 on the left (200 - 16 = 184, not below 148) is column 1.
            val col = if (x - blockX < blockW / 2f) 0 else 1
            // The upper 62 % of the middle area is a 2x2 grid indexed row * 2 + col; on the left,
            // row 1 and column 0 give LEFT_3.
            if (y - middleY < tilesH) {
                val row = if (y - middleY < tilesH / 2f) 0 else 1
                if (left) {
                    listOf(Gt3SlotPosition.LEFT_1, Gt3SlotPosition.LEFT_2, Gt3SlotPosition.LEFT_3, Gt3SlotPosition.LEFT_4)[row * 2 + col]
                } else {
                    listOf(Gt3SlotPosition.RIGHT_1, Gt3SlotPosition.RIGHT_2, Gt3SlotPosition.RIGHT_EXTRA, Gt3SlotPosition.RIGHT_EV)[row * 2 + col]
                }
            } else if (y - middleY > tilesH + middleH * 0.03f) {
                // Past the grid and a gap of 3 % of middleH, the left block is a single brake tile
                // and the right block splits into RIGHT_3 and RIGHT_4. Touches inside the gap
                // return null.
                if (left) Gt3SlotPosition.LEFT_BRAKE else if (col == 0) Gt3SlotPosition.RIGHT_3 else Gt3SlotPosition.RIGHT_4
            } else {
                null
            }
        }
        // Seven pills start at lx with gaps of 1.5 % of pillsW. At 800x480, pillsW = 544, gap =
        // 8.16 and each stride is about 78.9, so x = 200 gives index 2, found by name as PILL_3.
        // An index of 7 or more, or x left of lx, gives null.
        y > middleY + middleH + h * 0.02f -> {
            val pillsW = if (split) w * 0.65f else w * 0.68f
            val gap = pillsW * 0.015f
            val index = ((x - lx) / ((pillsW - gap * 6f) / 7f + gap)).toInt()
            if (x < lx || index > 6) null else Gt3SlotPosition.entries.first { it.name == "PILL_${index + 1}" }
        }
        else -> null
    }
}
