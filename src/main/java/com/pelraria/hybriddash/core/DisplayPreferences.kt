/*
 * Stores the dashboard's display settings in a private SharedPreferences file and mirrors each one
 * in a StateFlow, so observers see a change as soon as it is made. Every setting has a private
 * read function that parses the stored value and falls back to a default when the value is missing
 * or unknown. Each property getter calls its read function again on every access, while the
 * matching flow is seeded from it only once, at construction. Each setter writes through
 * prefs.edit and then assigns the flow. Scene slot values go through readSlot, which checks them
 * against the selectable list and the device catalog.
 */
package com.pelraria.hybriddash.core

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.pelraria.hybriddash.core.render.DashScene

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Preferenze di visualizzazione dell'app. Ogni valore è esposto sia come lettura sincrona sia
 * come [StateFlow], così le modifiche si propagano a chi osserva senza riavviare l'app.
 */
@Singleton
class DisplayPreferences @Inject constructor(@ApplicationContext context: Context) {

    /**
     * Catalogo dei valori assegnabili agli slot della scena (con i relativi default), completo o
     * ridotto secondo la configurazione del device (cfr. [SceneValueCatalog]).
     */
    private val catalog = SceneValueCatalog(context.resources.getBoolean(R.bool.config_full_scene_catalog))

    /**
     * These strings are the keys actually stored on disk. If one is renamed, the value saved under
     * the old key is no longer found, and the read falls back to its default.
     */
    companion object {
        const val PREFS_NAME = "display_preferences"
        const val KEY_POWER_UNIT = "power_unit"
        const val KEY_CONSUMPTION_UNIT = "consumption_unit"
        const val KEY_PHONE_STYLE = "phone_style"
        const val KEY_DISTANCE_UNIT = "distance_unit"
        const val KEY_SHOW_TREND = "show_consumption_trend"
        const val KEY_SHOW_TRIP_REPORT = "show_trip_report_notification"
        const val KEY_HIGHLIGHT_FRICTION_BRAKE_BAR = "highlight_friction_brake_bar"
        const val KEY_SHOW_FRICTION_BRAKE_ICON = "show_friction_brake_icon"
        // Stored with putFloat/getFloat. Both the read function and the setter force it into
        // ALLOWED_BRAKE_PRESSURE_THRESHOLDS.
        const val KEY_FRICTION_BRAKE_PRESSURE_THRESHOLD = "friction_brake_pressure_threshold"
        /** Taratura della quota di pressione ~0 a fermo (barre + modalità automatica/manuale). */
        const val KEY_BRAKE_REST_ZERO_BAR = "brake_rest_zero_bar"
        // Paired with KEY_BRAKE_REST_ZERO_BAR. The brakeRestZero setter writes both keys in a
        // single edit block, so they are applied together.
        const val KEY_BRAKE_REST_ZERO_MANUAL = "brake_rest_zero_manual"
        /** Chiavi degli slot della scena principale di default. */
        const val KEY_SLOT_1 = "scene_slot_1"
        const val KEY_SLOT_2 = "scene_slot_2"
        const val KEY_SLOT_3 = "scene_slot_3"
        const val KEY_SLOT_4 = "scene_slot_4"
        // The middle-slot key; like the numbered slots, it holds a SceneValue name.
        const val KEY_SLOT_FASCIA = "scene_slot_fascia"
        const val KEY_SLOT_SESTO = "scene_slot_sesto"
        const val KEY_SLOT_SETTIMO = "scene_slot_settimo"
        /** Chiavi degli slot della pagina 2 della griglia. */
        const val KEY_PAGE2_SLOT_1 = "grid_page2_slot_1"
        const val KEY_PAGE2_SLOT_2 = "grid_page2_slot_2"
        const val KEY_PAGE2_SLOT_3 = "grid_page2_slot_3"
        const val KEY_PAGE2_SLOT_4 = "grid_page2_slot_4"
        const val KEY_PAGE2_SLOT_5 = "grid_page2_slot_5"
        const val KEY_PAGE2_SLOT_6 = "grid_page2_slot_6"
        /** Scena di partenza: COMPACT (predefinita) o GR_GT3. */
        const val KEY_DEFAULT_DASH_SCENE = "default_dash_scene"
        /** Chiavi degli slot della scena GR GT3. */
        const val KEY_GT3_TOP_RIGHT = "gt3_slot_top_right"
        const val KEY_GT3_LEFT_1 = "gt3_slot_left_1"
        const val KEY_GT3_LEFT_2 = "gt3_slot_left_2"
        const val KEY_GT3_LEFT_3 = "gt3_slot_left_3"
        const val KEY_GT3_LEFT_4 = "gt3_slot_left_4"
        const val KEY_GT3_LEFT_BRAKE = "gt3_slot_left_brake"
        const val KEY_GT3_RIGHT_1 = "gt3_slot_right_1"
        const val KEY_GT3_RIGHT_2 = "gt3_slot_right_2"
        const val KEY_GT3_RIGHT_EXTRA = "gt3_slot_right_extra"
        const val KEY_GT3_RIGHT_EV = "gt3_slot_right_ev"
        const val KEY_GT3_RIGHT_3 = "gt3_slot_right_3"
        const val KEY_GT3_RIGHT_4 = "gt3_slot_right_4"
        const val KEY_GT3_PILL_1 = "gt3_slot_pill_1"
        const val KEY_GT3_PILL_2 = "gt3_slot_pill_2"
        const val KEY_GT3_PILL_3 = "gt3_slot_pill_3"
        const val KEY_GT3_PILL_4 = "gt3_slot_pill_4"
        const val KEY_GT3_PILL_5 = "gt3_slot_pill_5"
        const val KEY_GT3_PILL_6 = "gt3_slot_pill_6"
        const val KEY_GT3_PILL_7 = "gt3_slot_pill_7"
        /** Soglia predefinita (bar) della pressione dei freni a frizione. */
        const val DEFAULT_BRAKE_PRESSURE_THRESHOLD = 8f
        // Soglie ammesse: valore fuori lista → default difensivo.
        val ALLOWED_BRAKE_PRESSURE_THRESHOLDS = listOf(5f, 8f, 10f, 15f)
    }

    /**
     * Must be declared before every MutableStateFlow below. Property initializers run in
     * declaration order, and each flow's initial read goes through prefs (readSlots also needs
     * catalog, declared above). Moving a flow above this line would make that read run before
     * prefs is assigned.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Seeded once from prefs. From then on it changes only through the phoneStyle setter, not
     * through outside writes to the same file.
     */
    private val _phoneStyle = MutableStateFlow(readPhoneStyle())
    val phoneStyleFlow: StateFlow<PhoneStyle> = _phoneStyle.asStateFlow()

    /**
     * Groups the three units in one object. Each unit setter replaces only its own field through
     * copy and keeps the other two, so a collector gets a single DisplayUnits value for any unit
     * change.
     */
    private val _units = MutableStateFlow(
        DisplayUnits(
            power = readPowerUnit(),
            consumption = readConsumptionUnit(),
            distance = readDistanceUnit()
        )
    )
    val unitsFlow: StateFlow<DisplayUnits> = _units.asStateFlow()

    private val _showConsumptionTrend = MutableStateFlow(readShowTrend())
    val showConsumptionTrendFlow: StateFlow<Boolean> = _showConsumptionTrend.asStateFlow()

    /** Preferenza della notifica riepilogo fine corsa. */
    private val _showTripReport = MutableStateFlow(readShowTripReport())
    val showTripReportFlow: StateFlow<Boolean> = _showTripReport.asStateFlow()

    /** Evidenziazione della barra dei freni a frizione e visibilità della relativa icona. */
    private val _highlightFrictionBrakeBar = MutableStateFlow(readHighlightFrictionBrakeBar())
    val highlightFrictionBrakeBarFlow: StateFlow<Boolean> = _highlightFrictionBrakeBar.asStateFlow()

    private val _showFrictionBrakeIcon = MutableStateFlow(readShowFrictionBrakeIcon())
    val showFrictionBrakeIconFlow: StateFlow<Boolean> = _showFrictionBrakeIcon.asStateFlow()

    /** Soglia di pressione (bar) dei freni a frizione; fuori lista → default. */
    private val _frictionBrakePressureThresholdBar =
        MutableStateFlow(readFrictionBrakePressureThresholdBar())
    /**
     * Holds only allowed values. The initial read and the setter both map anything outside the
     * list to DEFAULT_BRAKE_PRESSURE_THRESHOLD.
     */
    val frictionBrakePressureThresholdBarFlow: StateFlow<Float> =
        _frictionBrakePressureThresholdBar.asStateFlow()

    /** Taratura dello zero di pressione a fermo (bar + modalità manuale). */
    private val _brakeRestZero = MutableStateFlow(readBrakeRestZero())
    /**
     * Holds bar and manual together, matching the single edit that persists them.
     */
    val brakeRestZeroFlow: StateFlow<BrakeRestZero> = _brakeRestZero.asStateFlow()

    /** Slot della scena principale di default. Sincronizzati come per le unità. */
    private val _slots = MutableStateFlow(readSlots())
    /**
     * Seeded through readSlot, so at startup it holds catalog-checked values. Afterwards the slots
     * setter assigns it the value exactly as given.
     */
    val slotsFlow: StateFlow<SceneSlots> = _slots.asStateFlow()

    /** Slot della pagina 2 della griglia. */
    private val _gridPage2Slots = MutableStateFlow(readGridPage2Slots())
    val gridPage2SlotsFlow: StateFlow<GridPage2Slots> = _gridPage2Slots.asStateFlow()

    /** Scena di partenza (DashScene) — [DashScene.COMPACT] o [DashScene.GR_GT3]. */
    private val _defaultDashScene = MutableStateFlow(readDefaultDashScene())
    val defaultDashSceneFlow: StateFlow<DashScene> = _defaultDashScene.asStateFlow()

    /** Slot della scena GR GT3: lettura sincrona + flow. */
    private val _gt3Slots = MutableStateFlow(readGt3Slots())
    val gt3SlotsFlow: StateFlow<Gt3Slots> = _gt3Slots.asStateFlow()

    /**
     * Stored as the enum constant's name and read back by matching that name. If a constant is
     * renamed, the old stored string matches nothing and reads become KILOWATT.
     */
    var powerUnit: PowerUnit
        get() = readPowerUnit()
        set(value) {
            // androidx edit without commit=true calls apply(). The in-memory map is updated at
            // once and the disk write happens asynchronously, so the getter sees the new value
            // immediately.
            prefs.edit { putString(KEY_POWER_UNIT, value.name) }
            // Copying from the current flow value keeps consumption and distance as they were.
            _units.value = _units.value.copy(power = value)
        }

    var consumptionUnit: ConsumptionUnit
        get() = readConsumptionUnit()
        set(value) {
            prefs.edit { putString(KEY_CONSUMPTION_UNIT, value.name) }
            // Same pattern as powerUnit: only the consumption field of DisplayUnits changes.
            _units.value = _units.value.copy(consumption = value)
        }

    var phoneStyle: PhoneStyle
        get() = readPhoneStyle()
        set(value) {
            prefs.edit { putString(KEY_PHONE_STYLE, value.name) }
            _phoneStyle.value = value
        }

    var distanceUnit: DistanceUnit
        get() = readDistanceUnit()
        set(value) {
            prefs.edit { putString(KEY_DISTANCE_UNIT, value.name) }
            // Replaces only distance in the shared DisplayUnits value.
            _units.value = _units.value.copy(distance = value)
        }

    var showConsumptionTrend: Boolean
        get() = readShowTrend()
        set(value) {
            prefs.edit { putBoolean(KEY_SHOW_TREND, value) }
            _showConsumptionTrend.value = value
        }

    var showTripReport: Boolean
        get() = readShowTripReport()
        set(value) {
            prefs.edit { putBoolean(KEY_SHOW_TRIP_REPORT, value) }
            _showTripReport.value = value
        }

    var highlightFrictionBrakeBar: Boolean
        get() = readHighlightFrictionBrakeBar()
        set(value) {
            prefs.edit { putBoolean(KEY_HIGHLIGHT_FRICTION_BRAKE_BAR, value) }
            _highlightFrictionBrakeBar.value = value
        }

    var showFrictionBrakeIcon: Boolean
        get() = readShowFrictionBrakeIcon()
        set(value) {
            prefs.edit { putBoolean(KEY_SHOW_FRICTION_BRAKE_ICON, value) }
            _showFrictionBrakeIcon.value = value
        }

    /**
     * The getter and the setter apply the same allowlist, so flow and storage agree.
     */
    var frictionBrakePressureThresholdBar: Float
        get() = readFrictionBrakePressureThresholdBar()
        set(value) {
            // Valore fuori allowlist → default.
            val v = if (value in ALLOWED_BRAKE_PRESSURE_THRESHOLDS) value else DEFAULT_BRAKE_PRESSURE_THRESHOLD
            // Example: setting 12f fails the list check, so 8f is stored and emitted. Setting 10f
            // is kept unchanged. The comparison is exact Float equality.
            prefs.edit { putFloat(KEY_FRICTION_BRAKE_PRESSURE_THRESHOLD, v) }
            _frictionBrakePressureThresholdBar.value = v
        }

    var brakeRestZero: BrakeRestZero
        get() = readBrakeRestZero()
        set(value) {
            // Both fields go in one editor, so the bar value and the manual flag are applied as a
            // single change.
            prefs.edit {
                putFloat(KEY_BRAKE_REST_ZERO_BAR, value.bar)
                putBoolean(KEY_BRAKE_REST_ZERO_MANUAL, value.manual)
            }
            _brakeRestZero.value = value
        }

    var slots: SceneSlots
        get() = readSlots()
        set(value) {
            // Writes each slot's enum name with no catalog check. Any name that readSlot later
            // rejects becomes that slot's default on the next read.
            prefs.edit {
                putString(KEY_SLOT_1, value.primo.name)
                putString(KEY_SLOT_2, value.secondo.name)
                putString(KEY_SLOT_3, value.terzo.name)
                putString(KEY_SLOT_4, value.quarto.name)
                putString(KEY_SLOT_FASCIA, value.fascia.name)
                putString(KEY_SLOT_SESTO, value.sesto.name)
                putString(KEY_SLOT_SETTIMO, value.settimo.name)
            }
            // The flow receives the value as passed in, while the getter re-reads it through
            // readSlot and the catalog.
            _slots.value = value
        }

    var gridPage2Slots: GridPage2Slots
        get() = readGridPage2Slots()
        set(value) {
            // Six keys written in one apply, mirroring the six fields read in readGridPage2Slots.
            prefs.edit {
                putString(KEY_PAGE2_SLOT_1, value.slot1.name)
                putString(KEY_PAGE2_SLOT_2, value.slot2.name)
                putString(KEY_PAGE2_SLOT_3, value.slot3.name)
                putString(KEY_PAGE2_SLOT_4, value.slot4.name)
                putString(KEY_PAGE2_SLOT_5, value.slot5.name)
                putString(KEY_PAGE2_SLOT_6, value.slot6.name)
            }
            _gridPage2Slots.value = value
        }

    var defaultDashScene: DashScene
        get() = readDefaultDashScene()
        set(value) {
            // Solo i due valori del toggle; qualunque altro → COMPACT.
            val v = if (value == DashScene.GR_GT3) DashScene.GR_GT3 else DashScene.COMPACT
            prefs.edit { putString(KEY_DEFAULT_DASH_SCENE, v.name) }
            _defaultDashScene.value = v
        }

    /** Slot GT3: salva tutti gli slot in un unico apply e aggiorna il flow. */
    var gt3Slots: Gt3Slots
        get() = readGt3Slots()
        set(value) {
            // Nineteen keys in one editor. Each key must match its counterpart in readGt3Slots, or
            // that slot reads back as its default.
            prefs.edit {
                putString(KEY_GT3_TOP_RIGHT, value.topRight.name)
                putString(KEY_GT3_LEFT_1, value.left1.name)
                putString(KEY_GT3_LEFT_2, value.left2.name)
                putString(KEY_GT3_LEFT_3, value.left3.name)
                putString(KEY_GT3_LEFT_4, value.left4.name)
                putString(KEY_GT3_LEFT_BRAKE, value.leftBrake.name)
                putString(KEY_GT3_RIGHT_1, value.right1.name)
                putString(KEY_GT3_RIGHT_2, value.right2.name)
                putString(KEY_GT3_RIGHT_EXTRA, value.rightExtra.name)
                putString(KEY_GT3_RIGHT_EV, value.rightEv.name)
                putString(KEY_GT3_RIGHT_3, value.right3.name)
                putString(KEY_GT3_RIGHT_4, value.right4.name)
                putString(KEY_GT3_PILL_1, value.pill1.name)
                putString(KEY_GT3_PILL_2, value.pill2.name)
                putString(KEY_GT3_PILL_3, value.pill3.name)
                putString(KEY_GT3_PILL_4, value.pill4.name)
                putString(KEY_GT3_PILL_5, value.pill5.name)
                putString(KEY_GT3_PILL_6, value.pill6.name)
                putString(KEY_GT3_PILL_7, value.pill7.name)
            }
            _gt3Slots.value = value
        }

    /** Legge uno slot per nome; valore sconosciuto/mancante (es. dopo una rimozione dal catalogo) → fallback. */
    private fun readSlot(key: String, fallback: SceneValue): SceneValue {
        // Returns null when the key has never been written.
        val stored = prefs.getString(key, null)
        // Matches by name against SceneValue.SELEZIONABILI only. A null or unknown string finds no
        // entry and yields the fallback.
        val scelto = SceneValue.SELEZIONABILI.firstOrNull { it.name == stored } ?: fallback
        // The same fallback is passed on, so both an unknown name and a catalog rejection end on
        // the slot's own default.
        return catalog.orDefault(scelto, fallback) // difforme dal catalogo locale → default locale
    }

    private fun readSlots(): SceneSlots {
        // Defaults depend on catalog.isFull. The same empty preferences can therefore produce
        // different slots on devices with a full or a reduced catalog.
        val d = SceneSlots.defaultFor(catalog.isFull) // default adatti al catalogo locale
        return SceneSlots(
            primo = readSlot(KEY_SLOT_1, d.primo),
            secondo = readSlot(KEY_SLOT_2, d.secondo),
            terzo = readSlot(KEY_SLOT_3, d.terzo),
            quarto = readSlot(KEY_SLOT_4, d.quarto),
            fascia = readSlot(KEY_SLOT_FASCIA, d.fascia),
            sesto = readSlot(KEY_SLOT_SESTO, d.sesto),
            settimo = readSlot(KEY_SLOT_SETTIMO, d.settimo)
        )
    }

    private fun readGridPage2Slots(): GridPage2Slots {
        // Fixed defaults, not chosen by catalog. Each value still passes through readSlot and
        // therefore through the catalog check.
        val d = GridPage2Slots.DEFAULT
        return GridPage2Slots(
            slot1 = readSlot(KEY_PAGE2_SLOT_1, d.slot1),
            slot2 = readSlot(KEY_PAGE2_SLOT_2, d.slot2),
            slot3 = readSlot(KEY_PAGE2_SLOT_3, d.slot3),
            slot4 = readSlot(KEY_PAGE2_SLOT_4, d.slot4),
            slot5 = readSlot(KEY_PAGE2_SLOT_5, d.slot5),
            slot6 = readSlot(KEY_PAGE2_SLOT_6, d.slot6)
        )
    }

    /** Slot GT3 con fallback PER-SLOT: valore mancante/sconosciuto → default di quello slot (non l'intera scena). */
    private fun readGt3Slots(): Gt3Slots {
        // Each field falls back on its own. A corrupt value in one slot leaves the other eighteen
        // as stored.
        val d = Gt3Slots.DEFAULT
        return Gt3Slots(
            topRight = readSlot(KEY_GT3_TOP_RIGHT, d.topRight),
            left1 = readSlot(KEY_GT3_LEFT_1, d.left1),
            left2 = readSlot(KEY_GT3_LEFT_2, d.left2),
            left3 = readSlot(KEY_GT3_LEFT_3, d.left3),
            left4 = readSlot(KEY_GT3_LEFT_4, d.left4),
            leftBrake = readSlot(KEY_GT3_LEFT_BRAKE, d.leftBrake),
            right1 = readSlot(KEY_GT3_RIGHT_1, d.right1),
            right2 = readSlot(KEY_GT3_RIGHT_2, d.right2),
            rightExtra = readSlot(KEY_GT3_RIGHT_EXTRA, d.rightExtra),
            rightEv = readSlot(KEY_GT3_RIGHT_EV, d.rightEv),
            right3 = readSlot(KEY_GT3_RIGHT_3, d.right3),
            right4 = readSlot(KEY_GT3_RIGHT_4, d.right4),
            pill1 = readSlot(KEY_GT3_PILL_1, d.pill1),
            pill2 = readSlot(KEY_GT3_PILL_2, d.pill2),
            pill3 = readSlot(KEY_GT3_PILL_3, d.pill3),
            pill4 = readSlot(KEY_GT3_PILL_4, d.pill4),
            pill5 = readSlot(KEY_GT3_PILL_5, d.pill5),
            pill6 = readSlot(KEY_GT3_PILL_6, d.pill6),
            pill7 = readSlot(KEY_GT3_PILL_7, d.pill7)
        )
    }

    /**
     * The lambda reads the preference for each entry it compares. A missing key gives null, which
     * matches no name, so the result is KILOWATT.
     */
    private fun readPowerUnit(): PowerUnit =
        PowerUnit.entries.firstOrNull { it.name == prefs.getString(KEY_POWER_UNIT, null) }
            ?: PowerUnit.KILOWATT

    /**
     * A missing or unknown name gives KM_PER_LITER.
     */
    private fun readConsumptionUnit(): ConsumptionUnit =
        ConsumptionUnit.entries.firstOrNull { it.name == prefs.getString(KEY_CONSUMPTION_UNIT, null) }
            ?: ConsumptionUnit.KM_PER_LITER

    /**
     * A missing or unknown name gives CLASSIC.
     */
    private fun readPhoneStyle(): PhoneStyle =
        PhoneStyle.entries.firstOrNull { it.name == prefs.getString(KEY_PHONE_STYLE, null) }
            ?: PhoneStyle.CLASSIC

    /**
     * A missing or unknown name gives KILOMETERS.
     */
    private fun readDistanceUnit(): DistanceUnit =
        DistanceUnit.entries.firstOrNull { it.name == prefs.getString(KEY_DISTANCE_UNIT, null) }
            ?: DistanceUnit.KILOMETERS

    /**
     * The consumption trend stays off until it is set explicitly.
     */
    private fun readShowTrend(): Boolean = prefs.getBoolean(KEY_SHOW_TREND, false)

    // Default: notifica riepilogo viaggio attiva.
    private fun readShowTripReport(): Boolean = prefs.getBoolean(KEY_SHOW_TRIP_REPORT, true)

    /**
     * Highlighting is on when the key was never written.
     */
    private fun readHighlightFrictionBrakeBar(): Boolean = prefs.getBoolean(KEY_HIGHLIGHT_FRICTION_BRAKE_BAR, true)

    /**
     * The icon is shown when the key was never written.
     */
    private fun readShowFrictionBrakeIcon(): Boolean = prefs.getBoolean(KEY_SHOW_FRICTION_BRAKE_ICON, true)

    // Default COMPACT se chiave assente o valore sconosciuto.
    private fun readDefaultDashScene(): DashScene =
        when (prefs.getString(KEY_DEFAULT_DASH_SCENE, null)) {
            // Compared with the enum name string written by the setter. Any other string, or null,
            // selects COMPACT.
            DashScene.GR_GT3.name -> DashScene.GR_GT3
            else -> DashScene.COMPACT
        }

    // Valore fuori allowlist (o mai scritto) → default.
    private fun readFrictionBrakePressureThresholdBar(): Float {
        // A never-written key returns DEFAULT_BRAKE_PRESSURE_THRESHOLD, which passes the check
        // below.
        val v = prefs.getFloat(KEY_FRICTION_BRAKE_PRESSURE_THRESHOLD, DEFAULT_BRAKE_PRESSURE_THRESHOLD)
        // Example: a stored 12f is not in the list, so 8f is returned without rewriting storage. A
        // stored 15f is returned as is.
        return if (v in ALLOWED_BRAKE_PRESSURE_THRESHOLDS) v else DEFAULT_BRAKE_PRESSURE_THRESHOLD
    }

    // Default: 0 bar, modalità automatica.
    private fun readBrakeRestZero(): BrakeRestZero = BrakeRestZero(
        bar = prefs.getFloat(KEY_BRAKE_REST_ZERO_BAR, 0f),
        manual = prefs.getBoolean(KEY_BRAKE_REST_ZERO_MANUAL, false)
    )
}
