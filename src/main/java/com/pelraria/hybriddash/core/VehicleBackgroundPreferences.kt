/*
 * Stores one vehicle-outline choice in private shared preferences and exposes it both as a plain
 * property and as state flows. The flow starts from the stored value, and each assignment writes
 * storage first and then pushes the new value into the flow. A second flow maps every selection to
 * its vehicle model on a background scope, so NONE yields null.
 */
package com.pelraria.hybriddash.core

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Persists the user's vehicle-outline selection for the dashboard background schematic.
 *
 * Shared preferences structure:
 * - `vehicle_background_selection`: enum string of [VehicleBackgroundSelection]. Defaults
 *   to [VehicleBackgroundSelection.NONE].
 */
@Singleton
class VehicleBackgroundPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Lives as long as this singleton and only hosts the eager collection behind
     * resolvedModelFlow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _selection = MutableStateFlow(readSelection())
    val selectionFlow: StateFlow<VehicleBackgroundSelection> = _selection.asStateFlow()

    /**
     * The vehicle model for the current selection: null when the selection is NONE.
     */
    val resolvedModelFlow: StateFlow<VehicleModel?> = selectionFlow
        .map { it.toModel() }
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = selection.toModel(),
        )

    /**
     * The getter rereads storage rather than the flow, so the two agree only while all writes go
     * through this setter.
     */
    var selection: VehicleBackgroundSelection
        get() = readSelection()
        set(value) {
            prefs.edit { putString(KEY_SELECTION, value.name) }
            _selection.value = value
        }

    /**
     * Any missing or unrecognized stored name, such as one no longer in the enum, falls back to
     * NONE.
     */
    private fun readSelection(): VehicleBackgroundSelection =
        VehicleBackgroundSelection.entries
            .firstOrNull { it.name == prefs.getString(KEY_SELECTION, null) }
            ?: VehicleBackgroundSelection.NONE

    private companion object {
        const val PREFS_NAME = "vehicle_background_preferences"
        const val KEY_SELECTION = "vehicle_background_selection"
    }
}
