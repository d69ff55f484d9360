package com.pelraria.hybriddash.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelraria.hybriddash.analytics.TripReport
import com.pelraria.hybriddash.analytics.TripReportNotifier
import com.pelraria.hybriddash.comfort.DoorLockCheckout
import com.pelraria.hybriddash.comfort.DoorLockTrialManager
import com.pelraria.hybriddash.comfort.DoorLockTrialState
import com.pelraria.hybriddash.core.BrakeRestZero
import com.pelraria.hybriddash.core.CarScreenMetrics
import com.pelraria.hybriddash.core.CarScreenPreferences
import com.pelraria.hybriddash.core.ConsumptionUnit
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.DistanceUnit
import com.pelraria.hybriddash.core.GridPage2Slots
import com.pelraria.hybriddash.core.Gt3SlotPosition
import com.pelraria.hybriddash.core.Gt3Slots
import com.pelraria.hybriddash.core.PhoneStyle
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.PowerUnit
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.SlotPosizione
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.TransportType
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.VehicleBackgroundSelection
import com.pelraria.hybriddash.core.VehicleDiagnostics
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.calc.BrakeRestZeroTracker
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences
import com.pelraria.hybriddash.core.render.DashScene
import com.pelraria.hybriddash.logging.SessionEntity
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.logging.TripReportEntity
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.pids.PidLoadResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferences: TransportPreferences,
    private val repository: VehicleRepository,
    private val pidDefinitions: PidDefinitionsHolder,
    private val tripLogRepository: TripLogRepository,
    private val displayPreferences: DisplayPreferences,
    private val vehicleBackgroundPreferences: VehicleBackgroundPreferences,
    private val doorLockPreferences: DoorLockPreferences,
    private val doorLockController: DoorLockController,
    private val doorLockTrialManager: DoorLockTrialManager,
    private val doorLockCheckout: DoorLockCheckout,
    carScreenPreferences: CarScreenPreferences,
) : ViewModel() {

    /** Flag Pro - non viene mai impostato, quindi resta `false`. */
    var isPro: Boolean = false
        private set

    /** Diagnostica in diretta della repository. */
    val diagnostics: StateFlow<VehicleDiagnostics> = repository.diagnostics

    /** Snapshot dei dati veicolo dalla repository. */
    val vehicleSnapshot: StateFlow<VehicleSnapshot> = repository.snapshot

    /** Ultimi valori visti dalla schermata dell'auto. */
    val carScreen: StateFlow<CarScreenMetrics> = carScreenPreferences.lastSeenFlow

    /**
     * Stato della connessione, ricavato dallo snapshot. Resta condiviso finché c'è
     * un collector, più [STOP_TIMEOUT_MILLIS] dopo l'ultimo.
     */
    val connectionState: StateFlow<ConnectionState> = repository.snapshot
        .map { it.connectionState }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = ConnectionState.Disconnected,
        )

    /** Trasporto scelto - cambiarlo riavvia la repository. */
    var transportType by mutableStateOf(preferences.transportType)
        private set

    /** Unità di potenza - si salva subito. */
    var powerUnit by mutableStateOf(displayPreferences.powerUnit)
        private set

    /** Unità dei consumi mostrata dalle viste - si salva subito. */
    var consumptionUnit by mutableStateOf(displayPreferences.consumptionUnit)
        private set

    /** Unità di distanza - si salva subito. */
    var distanceUnit by mutableStateOf(displayPreferences.distanceUnit)
        private set

    /** Stile dashboard su telefono - si applica subito, senza riavviare nulla. */
    var phoneStyle by mutableStateOf(displayPreferences.phoneStyle)
        private set

    /**
     * Pagina che la schermata Impostazioni sta mostrando - [SettingsPage.INDEX] è la lista
     * delle sezioni, le altre sono una singola sezione aperta.
     */
    internal var page by mutableStateOf(SettingsPage.INDEX)

    /** Le tre unità scelte, raggruppate. */
    val units: DisplayUnits
        get() = DisplayUnits(powerUnit, consumptionUnit, distanceUnit)

    /** Preferenze della vista consumi e del report di viaggio. */
    var showConsumptionTrend by mutableStateOf(displayPreferences.showConsumptionTrend)
        private set

    var showTripReport by mutableStateOf(displayPreferences.showTripReport)
        private set

    /** Evidenziazione della barra freno e icona del freno d'attrito. */
    var highlightFrictionBrakeBar by mutableStateOf(displayPreferences.highlightFrictionBrakeBar)
        private set

    var showFrictionBrakeIcon by mutableStateOf(displayPreferences.showFrictionBrakeIcon)
        private set

    /** Soglia di pressione freno, in bar, per l'icona del freno d'attrito. */
    var frictionBrakePressureThresholdBar by mutableStateOf(
        displayPreferences.frictionBrakePressureThresholdBar,
    )
        private set

    /** Blocco portiere per velocità - si salva subito. */
    var lockBySpeedEnabled by mutableStateOf(doorLockPreferences.lockBySpeedEnabled)
        private set

    /** Soglia del blocco per velocità, in km/h - si salva subito. */
    var lockSpeedThresholdKmh by mutableStateOf(doorLockPreferences.lockSpeedThresholdKmh)
        private set

    /**
     * Blocco all'uscita dalla P - non modificabile mentre il blocco per velocità è attivo
     * (vedi [selectLockOnShiftFromParkEnabled]).
     */
    var lockOnShiftFromParkEnabled by mutableStateOf(doorLockPreferences.lockOnShiftFromParkEnabled)
        private set

    /** Sblocco automatico al rientro in P. */
    var unlockOnShiftToParkEnabled by mutableStateOf(doorLockPreferences.unlockOnShiftToParkEnabled)
        private set

    /** Stato delle portiere dal [DoorLockController]. */
    val doorsLocked: StateFlow<Boolean?> = doorLockController.doorsLocked

    /** Stato del periodo di prova del blocco portiere. */
    val doorLockTrialState: StateFlow<DoorLockTrialState> = doorLockTrialManager.trialState

    /** Prezzo formattato dello sblocco del blocco portiere. */
    val doorLockPrice: StateFlow<String> = doorLockCheckout.formattedPrice

    /** Simulazione sempre disattivata: la preferenza viene letta ma non usata. */
    val isSimulationAllowed: Boolean = preferences.isSimulationAllowed && false

    /** Scena predefinita della dashboard - si salva subito, come le altre unità. */
    var defaultDashScene by mutableStateOf(displayPreferences.defaultDashScene)
        private set

    /** Riquadri della prima pagina della griglia. */
    var slots by mutableStateOf(displayPreferences.slots)
        private set

    /** I riquadri GT3 - indipendenti dai riquadri normali, si salvano da soli. */
    var gt3Slots by mutableStateOf(displayPreferences.gt3Slots)
        private set

    /** I 6 riquadri della seconda pagina della griglia. */
    var gridPage2Slots by mutableStateOf(displayPreferences.gridPage2Slots)
        private set

    /** Sfondo del veicolo scelto per la dashboard. */
    var vehicleBackgroundSelection by mutableStateOf(vehicleBackgroundPreferences.selection)
        private set

    /** Indirizzo MAC del dispositivo Bluetooth scelto. */
    var selectedMacAddress by mutableStateOf(preferences.bluetoothMacAddress)
        private set

    /**
     * Nome file del CSV di replay - null se non ancora caricato alcun file.
     * Il contenuto si salva in `filesDir/replay/` (vedi [importReplayLog]), la
     * preferenza salva solo il percorso assoluto.
     */
    var replaySourceFileName by mutableStateOf(
        preferences.replaySourceFilePath?.let { File(it).name },
    )
        private set

    /** Moltiplicatore di velocità del replay - si salva subito. */
    var replaySpeedMultiplier by mutableStateOf(preferences.replaySpeedMultiplier)
        private set

    /** Ripetizione del replay - analoga, si salva subito. */
    var replayLoop by mutableStateOf(preferences.replayLoop)
        private set

    /** Testo dell'editor delle definizioni PID. */
    var pidEditorText by mutableStateOf(pidDefinitions.exportCurrentAsJson())
        private set

    /** Errori di validazione dell'ultimo salvataggio - vuoto se tutto regolare. */
    var pidEditorErrors by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Backing flow written only from the refresh coroutines; readers get the read-only view below.
     */
    private val _sessions = MutableStateFlow<List<SessionEntity>>(emptyList())
    val sessions: StateFlow<List<SessionEntity>> = _sessions.asStateFlow()

    private val _tripReports = MutableStateFlow<List<TripReportEntity>>(emptyList())
    val tripReports: StateFlow<List<TripReportEntity>> = _tripReports.asStateFlow()

    /**
     * Both lists start empty and are filled asynchronously, so the first frame can show empty
     * lists until the loads finish.
     */
    init {
        refreshSessions()
        refreshTripReports()
    }

    /**
     * Zero di riferimento della pressione freno. A differenza delle altre proprietà qui
     * è un normale [StateFlow], non una `by mutableStateOf(...)` copiata all'avvio.
     */
    val brakeRestZero: StateFlow<BrakeRestZero> = displayPreferences.brakeRestZeroFlow

    /** Ignorato se la simulazione non è consentita o se il trasporto non cambia. */
    fun selectTransport(type: TransportType) {
        // The simulation check comes first, so while it is false no transport change is ever
        // stored and the repository is never restarted from here.
        if (!isSimulationAllowed || type == transportType) return
        transportType = type
        preferences.transportType = type
        // State and preference are updated before the restart is launched, so the restarted
        // repository reads the new transport.
        restartRepository()
    }

    /**
     * Like the other select functions: state first, then storage, and nothing happens when the
     * value is unchanged.
     */
    fun selectPowerUnit(unit: PowerUnit) {
        if (unit == powerUnit) return
        powerUnit = unit
        displayPreferences.powerUnit = unit
    }

    fun selectConsumptionUnit(unit: ConsumptionUnit) {
        if (unit == consumptionUnit) return
        consumptionUnit = unit
        displayPreferences.consumptionUnit = unit
    }

    fun selectPhoneStyle(style: PhoneStyle) {
        if (style == phoneStyle) return
        phoneStyle = style
        displayPreferences.phoneStyle = style
    }

    fun selectDefaultDashScene(scene: DashScene) {
        if (scene == defaultDashScene) return
        defaultDashScene = scene
        displayPreferences.defaultDashScene = scene
    }

    fun selectDistanceUnit(unit: DistanceUnit) {
        if (unit == distanceUnit) return
        distanceUnit = unit
        displayPreferences.distanceUnit = unit
    }

    /** Salva i riquadri solo se la scelta li cambia davvero. */
    fun selectSlot(posizione: SlotPosizione, value: SceneValue) {
        // Slot updates are applied through the position, and an unchanged result writes nothing,
        // so repeated picks of the same value cost no storage write.
        val next = posizione.applica(slots, value)
        if (next == slots) return
        slots = next
        displayPreferences.slots = next
    }

    /** Allineato a [selectSlot] - i riquadri GT3 sono un gruppo indipendente. */
    fun selectGt3Slot(posizione: Gt3SlotPosition, value: SceneValue) {
        val next = posizione.applica(gt3Slots, value)
        if (next == gt3Slots) return
        gt3Slots = next
        displayPreferences.gt3Slots = next
    }

    /** "Predefiniti" - i default stanno in [Gt3Slots.DEFAULT], si salvano subito. */
    fun resetGt3SlotsToDefault() {
        // Reset writes even when the slots already equal the defaults; there is no equality check
        // here.
        gt3Slots = Gt3Slots.DEFAULT
        displayPreferences.gt3Slots = Gt3Slots.DEFAULT
    }

    /** Mappa indice → posizione; gli indici 4 e 5 corrispondono a SESTO e SETTIMO. */
    fun selectGridPage1Slot(index: Int, value: SceneValue) {
        // Page-1 index 4 skips QUINTO and maps to SESTO; this must stay in step with
        // getGridPage1Slot. Out-of-range indices are ignored.
        val posizione = when (index) {
            0 -> SlotPosizione.PRIMO
            1 -> SlotPosizione.SECONDO
            2 -> SlotPosizione.TERZO
            3 -> SlotPosizione.QUARTO
            4 -> SlotPosizione.SESTO
            5 -> SlotPosizione.SETTIMO
            else -> return
        }
        selectSlot(posizione, value)
    }

    /** Mappa per indice → campo di [GridPage2Slots] - copia l'oggetto e salva subito. */
    fun selectGridPage2Slot(index: Int, value: SceneValue) {
        // Indices outside 0..5 return without any change; the copy leaves the other five slots as
        // they were.
        val next = when (index) {
            0 -> gridPage2Slots.copy(slot1 = value)
            1 -> gridPage2Slots.copy(slot2 = value)
            2 -> gridPage2Slots.copy(slot3 = value)
            3 -> gridPage2Slots.copy(slot4 = value)
            4 -> gridPage2Slots.copy(slot5 = value)
            5 -> gridPage2Slots.copy(slot6 = value)
            else -> return
        }
        // Writing the same value twice produces an equal copy, which is caught here so nothing is
        // saved.
        if (next == gridPage2Slots) return
        gridPage2Slots = next
        displayPreferences.gridPage2Slots = next
    }

    /** Valore corrente del riquadro `index` della pagina 1. */
    fun getGridPage1Slot(index: Int): SceneValue = when (index) {
        // Same index-to-slot mapping as selectGridPage1Slot; unknown indices read as VUOTO instead
        // of throwing.
        0 -> slots.primo
        1 -> slots.secondo
        2 -> slots.terzo
        3 -> slots.quarto
        4 -> slots.sesto
        5 -> slots.settimo
        else -> SceneValue.VUOTO
    }

    /** Valore corrente del riquadro `index` della pagina 2. */
    fun getGridPage2Slot(index: Int): SceneValue = when (index) {
        0 -> gridPage2Slots.slot1
        1 -> gridPage2Slots.slot2
        2 -> gridPage2Slots.slot3
        3 -> gridPage2Slots.slot4
        4 -> gridPage2Slots.slot5
        5 -> gridPage2Slots.slot6
        else -> SceneValue.VUOTO
    }
    fun selectConsumptionTrend(enabled: Boolean) {
        if (enabled == showConsumptionTrend) return
        showConsumptionTrend = enabled
        displayPreferences.showConsumptionTrend = enabled
    }

    fun selectShowTripReport(enabled: Boolean) {
        if (enabled == showTripReport) return
        showTripReport = enabled
        displayPreferences.showTripReport = enabled
    }

    fun selectHighlightFrictionBrakeBar(enabled: Boolean) {
        if (enabled == highlightFrictionBrakeBar) return
        highlightFrictionBrakeBar = enabled
        displayPreferences.highlightFrictionBrakeBar = enabled
    }

    fun selectShowFrictionBrakeIcon(enabled: Boolean) {
        if (enabled == showFrictionBrakeIcon) return
        showFrictionBrakeIcon = enabled
        displayPreferences.showFrictionBrakeIcon = enabled
    }

    fun selectFrictionBrakePressureThresholdBar(thresholdBar: Float) {
        // Exact Float equality: only an identical threshold skips the save.
        if (thresholdBar == frictionBrakePressureThresholdBar) return
        frictionBrakePressureThresholdBar = thresholdBar
        displayPreferences.frictionBrakePressureThresholdBar = thresholdBar
    }

    /**
     * "Imposta zero ora" - prende la prima pressione disponibile tra
     * [BrakeRestZeroTracker.PRESSURE_SIGNAL_IDS] e la salva come zero di riferimento
     * impostato dall'utente.
     * Ritorna `false` (non ha fatto nulla) se nessuna pressione risulta ancora dal veicolo.
     */
    fun zeroBrakePressureNow(): Boolean {
        val hvSignals = repository.snapshot.value.hvSignals
        // Signal ids are tried in list order, and the first one with a non-null value wins; a
        // missing entry and a null value both count as absent.
        val pressioneFreno = BrakeRestZeroTracker.PRESSURE_SIGNAL_IDS
            .firstNotNullOfOrNull { hvSignals[it]?.value } ?: return false
        // The second argument marks the zero as set by the user, unlike the automatic one written
        // by the reset below.
        displayPreferences.brakeRestZero = BrakeRestZero(pressioneFreno.toFloat(), true)
        return true
    }

    /** "Ripristina automatico" - sostituisce lo zero impostato a mano con quello automatico. */
    fun resetBrakeRestZeroToAutomatic() {
        // The 0f is stored together with the false flag that marks the zero as automatic.
        displayPreferences.brakeRestZero = BrakeRestZero(0f, false)
    }

    /** Dopo il salvataggio rilegge le due opzioni del cambio dalle preferenze. */
    fun selectLockBySpeedEnabled(enabled: Boolean) {
        if (enabled == lockBySpeedEnabled) return
        lockBySpeedEnabled = enabled
        doorLockPreferences.lockBySpeedEnabled = enabled
        // The shift options are read back from storage rather than kept from memory, so whatever
        // the preferences store decides when lock-by-speed changes is what the screen shows.
        lockOnShiftFromParkEnabled = doorLockPreferences.lockOnShiftFromParkEnabled
        unlockOnShiftToParkEnabled = doorLockPreferences.unlockOnShiftToParkEnabled
    }

    fun selectLockSpeedThresholdKmh(thresholdKmh: Int) {
        if (thresholdKmh == lockSpeedThresholdKmh) return
        lockSpeedThresholdKmh = thresholdKmh
        doorLockPreferences.lockSpeedThresholdKmh = thresholdKmh
    }

    /** Ignorato mentre il blocco per velocità è attivo. */
    fun selectLockOnShiftFromParkEnabled(enabled: Boolean) {
        // While lock-by-speed is on, this option is frozen: the call returns before touching state
        // or preferences, even if the value differs.
        if (lockBySpeedEnabled || enabled == lockOnShiftFromParkEnabled) return
        lockOnShiftFromParkEnabled = enabled
        doorLockPreferences.lockOnShiftFromParkEnabled = enabled
    }

    fun selectUnlockOnShiftToParkEnabled(enabled: Boolean) {
        if (enabled == unlockOnShiftToParkEnabled) return
        unlockOnShiftToParkEnabled = enabled
        doorLockPreferences.unlockOnShiftToParkEnabled = enabled
    }

    /** Accetta l'avviso del periodo di prova del blocco portiere. */
    fun acceptDoorLockDisclaimer() = doorLockTrialManager.acceptDisclaimer()

    /** Avvia l'acquisto dello sblocco; serve l'Activity in primo piano. */
    fun purchaseDoorLock(activity: Activity): Boolean = doorLockCheckout.purchase(activity)

    /** "Ripristina acquisto". */
    fun restoreDoorLockPurchase() = doorLockCheckout.restore()

    /** Comando manuale "chiudi ora" - passa dal controller. */
    fun lockNow() {
        // Launched in viewModelScope, so a lock still pending when the screen's ViewModel is
        // cleared is cancelled.
        viewModelScope.launch { doorLockController.lockNow() }
    }

    /** Comando manuale "apri ora". */
    fun unlockNow() {
        viewModelScope.launch { doorLockController.unlockNow() }
    }

    /** "Invia notifica di prova" - mostra un [TripReport] finto con il titolo di prova. */
    fun testTripReportNotification() {
        // Fixed sample values used only to fill the test notification.
        val report = TripReport(
            14.7, 1_284L, 41.2, 98, "Extraurbano", 38.5, 22.0, 4_200, 42, 88, 91, 46.0,
            72.0, 68.0, 52.0, -16.0, 19.4, 0.758, 12.6, false,
        )
        val title = context.getString(com.pelraria.hybriddash.R.string.trip_report_test_title_prefix)
        // -1L is passed as the report id for this test notification, alongside the current units
        // and the test title.
        TripReportNotifier.show(context, report, -1L, units, title)
    }

    fun selectVehicleBackground(selection: VehicleBackgroundSelection) {
        if (selection == vehicleBackgroundSelection) return
        vehicleBackgroundSelection = selection
        vehicleBackgroundPreferences.selection = selection
    }

    fun selectDevice(macAddress: String) {
        if (macAddress == selectedMacAddress) return
        selectedMacAddress = macAddress
        preferences.bluetoothMacAddress = macAddress
        // The MAC matters only to the Bluetooth transport, so other transports keep running
        // without a restart.
        if (transportType == TransportType.BLUETOOTH) {
            restartRepository()
        }
    }

    /**
     * Copia il testo importato nello spazio interno (`filesDir/replay/`) e salva il percorso.
     * Del nome tiene solo l'ultima parte, così non può uscire dalla cartella.
     */
    fun importReplayLog(fileName: String, text: String) {
        val replayDir = File(context.filesDir, REPLAY_DIR_NAME).apply { mkdirs() }
        // Only the last path segment is kept, so a name like "../x.csv" resolves inside the replay
        // folder; blank, "." and ".." fall back to "replay.csv". Importing the same name again
        // overwrites the earlier copy.
        val safeName = File(fileName).name
            .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "replay.csv"
        val target = File(replayDir, safeName)
        // The file is written before the path is saved, so the preference only points at a file
        // whose contents were fully written; if writeText throws, the previous path and name stay
        // untouched.
        target.writeText(text)
        preferences.replaySourceFilePath = target.absolutePath
        replaySourceFileName = safeName
        // A restart is needed only while replay is the active transport; otherwise the new file is
        // picked up when replay is next selected.
        if (transportType == TransportType.REPLAY) restartRepository()
    }

    fun selectReplaySpeedMultiplier(value: Double) {
        // Comparison is exact Double equality, so any different value, however close, is saved and
        // may restart replay.
        if (value == replaySpeedMultiplier) return
        replaySpeedMultiplier = value
        preferences.replaySpeedMultiplier = value
        if (transportType == TransportType.REPLAY) restartRepository()
    }

    fun selectReplayLoop(value: Boolean) {
        if (value == replayLoop) return
        replayLoop = value
        preferences.replayLoop = value
        if (transportType == TransportType.REPLAY) restartRepository()
    }

    fun refreshSessions() {
        viewModelScope.launch {
            _sessions.value = tripLogRepository.listSessions()
        }
    }

    /** Ricarica l'elenco dei report di viaggio. */
    fun refreshTripReports() {
        viewModelScope.launch {
            _tripReports.value = tripLogRepository.listTripReports()
        }
    }

    fun deleteTripReport(id: Long) {
        viewModelScope.launch {
            // The list is reloaded only after the delete has finished, inside the same coroutine,
            // so it never shows the removed report.
            tripLogRepository.deleteTripReport(id)
            refreshTripReports()
        }
    }

    fun deleteAllTripReports() {
        viewModelScope.launch {
            // Same order as single delete: delete first, then reload.
            tripLogRepository.deleteAllTripReports()
            refreshTripReports()
        }
    }

    /** Passa il CSV della sessione a [onReady]. */
    fun exportSessionAsCsv(sessionId: Long, onReady: (String) -> Unit) {
        // onReady runs in viewModelScope and is not called if the ViewModel is cleared before the
        // export completes.
        viewModelScope.launch { onReady(tripLogRepository.exportSessionAsCsv(sessionId)) }
    }

    fun endSession(sessionId: Long) {
        viewModelScope.launch {
            // The session is ended through the vehicle repository, not the log, and the list is
            // reloaded afterwards so its state is current.
            repository.endSessionManually(sessionId)
            refreshSessions()
        }
    }

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            tripLogRepository.deleteSession(sessionId)
            refreshSessions()
        }
    }

    /**
     * Editing clears stale errors, which refer to the text as it was when last saved.
     */
    fun updatePidEditorText(text: String) {
        pidEditorText = text
        pidEditorErrors = emptyList()
    }

    /** Bottone `Salva` - valida e salva; se va tutto bene riavvia la repository. */
    fun savePidDefinitions(): Boolean = applyPidResult(pidDefinitions.importAndSave(pidEditorText))

    /** Importa un JSON - rimpiazza interamente archivio e testo dell'editor. */
    fun importPidDefinitions(text: String): Boolean {
        // The editor text is replaced before validation, so on failure the user still sees the
        // imported text next to its errors.
        pidEditorText = text
        return applyPidResult(pidDefinitions.importAndSave(text))
    }

    /** Ritorno alle definizioni predefinite - si legge `chr2021.json` dagli asset e si salva. */
    fun resetPidDefinitionsToDefault(): Boolean {
        // The asset is read fully before anything is saved; use closes the reader even if reading
        // throws.
        val json = context.assets.open(DEFAULT_DEFINITIONS_FILE_NAME)
            .bufferedReader().use { it.readText() }
        // The editor shows the default text whether or not saving it succeeds.
        pidEditorText = json
        return applyPidResult(pidDefinitions.importAndSave(json))
    }

    fun exportPidDefinitionsText(): String = pidDefinitions.exportCurrentAsJson()

    /**
     * Every result first resets or replaces the errors, so the editor never shows errors left over
     * from an earlier attempt.
     */
    private fun applyPidResult(result: PidLoadResult): Boolean = when (result) {
        is PidLoadResult.Success -> {
            pidEditorErrors = emptyList()
            // The repository restarts only after a successful save; a failed validation or parse
            // leaves the running definitions in place.
            restartRepository()
            true
        }
        is PidLoadResult.ValidationFailed -> {
            pidEditorErrors = result.errors
            false
        }
        is PidLoadResult.ParseFailed -> {
            // A parse failure carries a single message, wrapped into a one-element list so the
            // editor shows errors the same way in both cases.
            pidEditorErrors = listOf(result.message)
            false
        }
    }

    private fun restartRepository() {
        // The restart runs asynchronously; callers return before it completes, and several quick
        // changes can each launch one.
        viewModelScope.launch { repository.restart() }
    }

    private companion object {
        const val DEFAULT_DEFINITIONS_FILE_NAME = "chr2021.json"
        const val REPLAY_DIR_NAME = "replay"
        const val STOP_TIMEOUT_MILLIS = 5000L
    }
}
