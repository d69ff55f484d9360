package com.pelraria.hybriddash.core

import android.content.Context
import com.pelraria.hybriddash.pids.PidDefinitionFile
import com.pelraria.hybriddash.pids.PidDefinitionRepository
import com.pelraria.hybriddash.pids.PidDefinitionStore
import com.pelraria.hybriddash.pids.PidLoadResult
import com.pelraria.hybriddash.pids.PidPriority
import com.pelraria.hybriddash.pids.PidRequestDefinition
import com.pelraria.hybriddash.pids.PidSignalDefinition
import com.pelraria.hybriddash.pids.ShippedDefinitionsRefresh
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Definizioni PID: la logica sta in PidDefinitionRepository; qui c'è solo
// l'accesso su disco reale e lo stato osservabile per i consumatori.
@Singleton
class PidDefinitionsHolder @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val repository: PidDefinitionRepository = PidDefinitionRepository(
        PidDefinitionStore(File(context.filesDir, "$PIDS_DIR_NAME/$DEFINITIONS_FILE_NAME")),
    )

    /**
     * loadInitial runs during construction, so the first collector already sees migrated and
     * merged definitions; it reads assets and disk on the constructing thread.
     */
    private val _definitions = MutableStateFlow(loadInitial())
    val definitions: StateFlow<PidDefinitionFile> = _definitions.asStateFlow()

    private fun loadInitial(): PidDefinitionFile {
        val seedJson = context.assets.open(DEFINITIONS_FILE_NAME)
            .bufferedReader().use { it.readText() }
        // The seed must be in place before load, so a first run reads the shipped asset copy.
        repository.ensureInitialized(seedJson)
        val loaded = repository.load()
        // Se il file salvato non è leggibile si parte da un profilo vuoto,
        // che il merge con l'asset più sotto riempie.
        var definitions = if (loaded is PidLoadResult.Success) {
            loaded.definitions
        } else {
            PidDefinitionFile(
                vehicle = "sconosciuto",
                schemaVersion = 1,
                requests = emptyList(),
            )
        }
        // Migrazione: se le definizioni salvate sono solo il vecchio probe
        // hv_block_01, riparsa l'asset e sostituisci.
        if (definitions.requests.size == 1 && definitions.requests.single().id == "hv_block_01") {
            // Only the asset replaces the lone probe; if the asset fails validation, the old list
            // flows on into the later migrations.
            val fromAsset = repository.parseAndValidate(seedJson)
            if (fromAsset is PidLoadResult.Success) {
                repository.save(fromAsset.definitions)
                // Returning here skips the later migrations and the merge, which are unneeded
                // because the list is exactly the shipped asset.
                return fromAsset.definitions
            }
        }
        // Migrazione priorità: le richieste hv_ev_data_std_7ea e
        // fuel_flow_std_7e8 salvate in HIGH passano a LOW.
        val fuelIds = setOf("hv_ev_data_std_7ea", "fuel_flow_std_7e8")
        if (definitions.requests.any {
                it.id in fuelIds &&
                    it.priority == PidPriority.HIGH
            }
        ) {
            // Every request with these ids is forced to LOW, not just the HIGH ones, once any of
            // them is HIGH.
            definitions = definitions.copy(
                requests = definitions.requests.map {
                    if (it.id in fuelIds) it.copy(
                        priority = PidPriority.LOW,
                    ) else it
                },
            )
            repository.save(definitions)
        }
        // Migrazione a verified: se uno dei segnali certi è ancora non
        // verificato, promuovi l'intera lista e salva.
        val certainIds = setOf(
            "hv_soc_7d2", "hv_battery_voltage", "hv_battery_current",
            "mg_speed_rpm", "mg_torque_nm", "inverter_coolant_temp_c",
            "shift_position_body_park", "shift_position_body_gear",
            "brake_master_cylinder_pressure_chr",
        )
        // Each migration saves only when its check matches, so a file already migrated is never
        // rewritten on later starts.
        if (definitions.requests.flatMap { it.signals }
                .any { it.id in certainIds && !it.verified }
        ) {
            definitions = definitions.copy(
                requests = definitions.requests.map { request ->
                    request.copy(signals = request.signals.map {
                        if (it.id in certainIds) it.copy(verified = true) else it
                    })
                },
            )
            repository.save(definitions)
        }
        // Migrazione calibrazione pressione: a offset zero si applicano
        // scala 0.9807, offset -10 e range [-5, 250].
        if (definitions.requests.flatMap { it.signals }
                .any { it.id == "brake_master_cylinder_pressure" && it.offset == 0.0 }
        ) {
            definitions = definitions.copy(
                requests = definitions.requests.map { request ->
                    request.copy(signals = request.signals.map {
                        // The offset zero test makes this idempotent: after the change the offset
                        // is -10, so a second start leaves the signal alone.
                        if (it.id == "brake_master_cylinder_pressure" && it.offset == 0.0) {
                            it.copy(scale = 0.9807, offset = -10.0, min = -5.0, max = 250.0)
                        } else it
                    })
                },
            )
            repository.save(definitions)
        }
        // Migrazione pressione frenante: rimuove la richiesta 7B0 21 06 che
        // duplica il segnale brake_master_cylinder_pressure.
        if (definitions.requests.flatMap { it.signals }
                .any { it.id == "brake_master_cylinder_pressure" }
        ) {
            // A request is dropped only when it both carries the signal and matches 7B0/21/06, so
            // the same signal under another request survives.
            val withoutLegacyDuplicate = definitions.requests.filterNot {
                it.signals.any { signal -> signal.id == "brake_master_cylinder_pressure" } &&
                    it.ecu == "7B0" && it.service == "21" && it.pid == "06"
            }
            if (withoutLegacyDuplicate.size != definitions.requests.size) {
                definitions = definitions.copy(requests = withoutLegacyDuplicate)
                repository.save(definitions)
            }
        }
        // Merge degli additivi dall'asset, senza toccare quanto già salvato:
        // - richieste mancanti appese in fondo;
        // - segnali mancanti di richieste esistenti appesi in coda, mai in testa.
        val shippedFile = repository.parseAndValidate(seedJson)
        if (shippedFile is PidLoadResult.Success) {
            val current = definitions
            val missingRequests = shippedFile.definitions.requests
                .filter { it.id !in current.requests.map { r -> r.id }.toSet() }
            var signalsAppended = false
            val mergedRequests = current.requests.map { request ->
                val shippedRequest = shippedFile.definitions.requests
                    .firstOrNull { it.id == request.id } ?: return@map request
                val known = request.signals.map { it.id }.toSet()
                val missing = shippedRequest.signals.filter { it.id !in known }
                if (missing.isEmpty()) request
                else {
                    signalsAppended = true
                    request.copy(signals = request.signals + missing)
                }
            }
            if (missingRequests.isNotEmpty() || signalsAppended) {
                // Saved order is kept: existing requests first, then new ones in asset order.
                definitions = current.copy(requests = mergedRequests + missingRequests)
                repository.save(definitions)
            }
            // Refresh dai valori dell'asset; si salva solo se ne esce un
            // oggetto diverso.
            val refreshed = ShippedDefinitionsRefresh.refresh(definitions, shippedFile.definitions)
            // Reference inequality is the signal: refresh is expected to return the same instance
            // when nothing changes, so a new but equal object still triggers a save.
            if (refreshed !== definitions) {
                repository.save(refreshed)
                definitions = refreshed
            }
        }
        return definitions
    }

    // Rilegge il file su disco nell'osservabile.
    fun reloadFromDisk() {
        val loaded = repository.load()
        if (loaded is PidLoadResult.Success) {
            // On a failed load the observable keeps its last value instead of being emptied.
            _definitions.value = loaded.definitions
        }
    }

    // Valida senza salvare: serve alla schermata per mostrare anteprima o errore.
    fun preview(jsonText: String): PidLoadResult =
        repository.parseAndValidate(jsonText)

    fun importAndSave(jsonText: String): PidLoadResult {
        val result = repository.parseAndValidate(jsonText)
        if (result is PidLoadResult.Success) {
            repository.save(result.definitions)
            // The observable is updated even if the save fails, because save's result is ignored
            // here.
            _definitions.value = result.definitions
        }
        return result
    }

    /**
     * Exports the in-memory state, which after a failed import save may differ from disk.
     */
    fun exportCurrentAsJson(): String = repository.encode(_definitions.value)

    // Salva dall'editor e, se l'esito è positivo, aggiorna l'osservabile.
    fun saveDefinitions(updated: PidDefinitionFile): PidLoadResult {
        val result = repository.save(updated)
        if (result is PidLoadResult.Success) {
            // Publishes the definitions returned by save rather than the argument.
            _definitions.value = result.definitions
        }
        return result
    }

    private companion object {
        const val PIDS_DIR_NAME = "pids"
        const val DEFINITIONS_FILE_NAME = "chr2021.json"
    }
}
