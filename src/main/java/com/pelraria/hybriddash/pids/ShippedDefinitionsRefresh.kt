/*
 * Merges an installed PID definition file with a newer shipped asset. Nothing changes unless the
 * asset's revision is strictly higher. Otherwise retired entries are dropped, and the remaining
 * requests and signals are matched to the asset by id. Matches take the asset-owned fields, while
 * entries the asset lacks pass through. Requests left with no signals are removed, and the result
 * carries the asset's revision.
 */
package com.pelraria.hybriddash.pids

/**
 * Aggiornamento non distruttivo della definizione PID installata.
 *
 * Se l'asset ha una revisione più alta, rimuove richieste e segnali ritirati
 * e, per quelli noti all'asset, aggiorna metadati, priorità e visibilità.
 * Richieste e segnali sconosciuti all'asset restano intatti; le richieste
 * rimaste senza segnali vengono scartate.
 */
object ShippedDefinitionsRefresh {
    /** Richieste rimosse dalle definizioni. */
    val RETIRED_REQUEST_IDS = setOf(
        "unk_2100_7d0",
        "unk_21d3_7c4",
    )

    /** Segnali rimossi dalle definizioni. */
    val RETIRED_SIGNAL_IDS = setOf(
        "hv_battery_voltage_raw",
        "hv_battery_current_raw",
        "unk_2210a1_byte2",
        "unk_2210a1_byte3",
        "unk_2210a1_byte4",
        "unk_2210a1_byte5",
        "unk_2210a1_byte8",
        "hv_fan_7d2_pct",
    )

    fun refresh(
        current: PidDefinitionFile,
        asset: PidDefinitionFile,
    ): PidDefinitionFile {
        // Equal revisions also return early: with current at 3 and asset at 3, the installed file
        // is kept as is.
        if (current.revision >= asset.revision) return current

        // associateBy keeps the last entry for a duplicated id.
        val assetRequests = asset.requests.associateBy { it.id }
        // Signals are indexed across all asset requests, so a signal still matches by id even if
        // the asset lists it under a different request.
        val assetSignals = asset.requests
            .flatMap { definition -> definition.signals }
            .associateBy { it.id }

        val refreshed = current.requests
            .filterNot { it.id in RETIRED_REQUEST_IDS }
            .map { requestDefinition ->
                val assetRequest = assetRequests[requestDefinition.id]
                // Retired signals are removed before matching, so the asset cannot bring them
                // back.
                val signals = requestDefinition.signals
                    .filterNot { it.id in RETIRED_SIGNAL_IDS }
                    .map { signalDefinition ->
                        val assetSignal = assetSignals[signalDefinition.id]
                        if (assetSignal == null) {
                            signalDefinition
                        } else {
                            // Only these six fields come from the asset; every other signal field
                            // keeps its installed value.
                            signalDefinition.copy(
                                label = assetSignal.label,
                                unit = assetSignal.unit,
                                verified = assetSignal.verified,
                                decimals = assetSignal.decimals,
                                group = assetSignal.group,
                                section = assetSignal.section,
                            )
                        }
                    }
                // Iteration runs over current.requests, so requests found only in the asset are
                // never added.
                if (assetRequest == null) {
                    requestDefinition.copy(signals = signals)
                } else {
                    // Only priority and showWhenUnavailable are taken from the asset request.
                    requestDefinition.copy(
                        priority = assetRequest.priority,
                        signals = signals,
                        showWhenUnavailable = assetRequest.showWhenUnavailable,
                    )
                }
            }
            .filter { it.signals.isNotEmpty() }

        // Taking the asset revision makes a repeat call with the same asset return at the early
        // check.
        return current.copy(
            revision = asset.revision,
            requests = refreshed,
        )
    }
}
