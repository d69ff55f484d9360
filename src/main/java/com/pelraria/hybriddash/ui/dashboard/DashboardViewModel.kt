package com.pelraria.hybriddash.ui.dashboard

import android.app.Activity

import androidx.lifecycle.ViewModel

import com.pelraria.hybriddash.comfort.DoorLockCheckout
import com.pelraria.hybriddash.comfort.DoorLockTrialManager
import com.pelraria.hybriddash.comfort.DoorLockTrialState
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.Gt3SlotPosition
import com.pelraria.hybriddash.core.Gt3Slots
import com.pelraria.hybriddash.core.SceneSlots
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.SlotPosizione
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.TransportType
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.VehicleModel
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.core.VehicleSnapshot
import com.pelraria.hybriddash.core.render.DashScene

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

/**
 * Espone a Compose solo ciò che fluisce già reattivamente dal layer dati: nessun calcolo.
 * Le celle del dash sono personalizzabili via [slots] / [gt3Slots].
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    repository: VehicleRepository,
    transportPreferences: TransportPreferences,
    private val displayPreferences: DisplayPreferences,
    vehicleBackgroundPreferences: VehicleBackgroundPreferences,
    private val trialManager: DoorLockTrialManager,
    private val checkout: DoorLockCheckout,
) : ViewModel() {

    /**
     * Passed through unchanged from the repository; this ViewModel adds no mapping, so every
     * collector sees exactly the repository's emissions.
     */
    val snapshot: StateFlow<VehicleSnapshot> = repository.snapshot

    /** Stato della prova gratuita, dal trial manager. */
    val trialState: StateFlow<DoorLockTrialState> = trialManager.trialState

    /** Prezzo formattato esposto dal checkout. */
    val formattedPrice: StateFlow<String?> = checkout.formattedPrice

    /** Tipo di trasporto configurato. */
    val transportType: StateFlow<TransportType> = transportPreferences.transportTypeFlow

    /** Unità di misura delle celle del dashboard (vedi [DisplayUnits]). */
    val units: StateFlow<DisplayUnits> = displayPreferences.unitsFlow

    /** Mostra/nasconde il trend dei consumi. */
    val showConsumptionTrend: StateFlow<Boolean> = displayPreferences.showConsumptionTrendFlow

    /** Evidenzia la barra del freno di servizio. */
    val highlightFrictionBrakeBar: StateFlow<Boolean> =
        displayPreferences.highlightFrictionBrakeBarFlow

    /** Mostra/nasconde l'icona del freno di servizio. */
    val showFrictionBrakeIcon: StateFlow<Boolean> = displayPreferences.showFrictionBrakeIconFlow

    /** Le celle sceglibili del dash, dalle preferenze. */
    val slots: StateFlow<SceneSlots> = displayPreferences.slotsFlow

    /** La [DashScene] preferita, dalle preferenze. */
    val defaultDashScene: StateFlow<DashScene> = displayPreferences.defaultDashSceneFlow

    /** Le metriche sceglibili dell'anello gt3, dalle preferenze. */
    val gt3Slots: StateFlow<Gt3Slots> = displayPreferences.gt3SlotsFlow

    /** Il modello di auto risolto dalle preferenze dello sfondo. */
    val vehicleModel: StateFlow<VehicleModel?> = vehicleBackgroundPreferences.resolvedModelFlow

    /**
     * Riassegna la metrica di una cella ricalcolando via `position.applica` e persiste il
     * risultato; se non cambia nulla è un no-op.
     */
    fun selectSlot(position: SlotPosizione, value: SceneValue) {
        // Reads the current cells synchronously from the StateFlow; the next value is computed
        // from this snapshot, so two rapid calls both start from whatever the flow held at call
        // time.
        val current = slots.value
        val next = position.applica(current, value)
        // Structural equality on SceneSlots: when the chosen metric is already in that cell,
        // nothing is written and the preferences flow does not re-emit.
        if (next == current) return
        displayPreferences.slots = next
    }

    /** L'analogo gt3 di [selectSlot]: persiste il nuovo [Gt3Slots] solo se cambia. */
    fun selectGt3Slot(position: Gt3SlotPosition, value: SceneValue) {
        // Same read-compute-compare sequence as selectSlot, but against the gt3 ring's slots
        // rather than the scene cells.
        val current = gt3Slots.value
        val next = position.applica(current, value)
        // Skipping the write when unchanged avoids a needless persist and a redundant emission on
        // gt3SlotsFlow.
        if (next == current) return
        displayPreferences.gt3Slots = next
    }

    /** Avvia l'acquisto tramite il checkout e ne restituisce l'esito. */
    fun purchase(activity: Activity?): Boolean = checkout.purchase(activity)

    /**
     * Result type is whatever checkout.restore returns; this ViewModel neither inspects nor stores
     * it.
     */
    fun restore() = checkout.restore()

    // Never changed by this ViewModel; stays false.
    var isPro: Boolean = false
        /**
         * The setter is private and no method here assigns it, so from outside it always reads
         * false.
         */
        private set
}
