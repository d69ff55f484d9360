/*
 * Checks a parsed PID definition file structurally and returns every problem as a list of
 * messages, empty when nothing failed. validate checks the header fields, then walks each request
 * and its signals in order, collecting errors instead of stopping at the first one. Request ids
 * and signal ids go into two sets that span the whole file, so duplicates are caught across
 * requests too. Hex fields go through validateHex, and the service must also appear in
 * ObdCommandWhitelist.allowedReadServices, but only once its hex form is valid.
 */
package com.pelraria.hybriddash.pids

import com.pelraria.hybriddash.obd.ObdCommandWhitelist

/**
 * Validazione strutturale dei file PID, inclusa la whitelist dei servizi
 * di sola lettura.
 */
object PidDefinitionValidator {

    /**
     * Any other version adds an error but validation goes on, so the file's remaining problems are
     * still reported.
     */
    private const val SUPPORTED_SCHEMA_VERSION = 1

    /**
     * Anchored at both ends, so '7E0' passes while '0x7E0' or '7E 0' fail on the 'x' or the space.
     */
    private val HEX_REGEX = Regex("^[0-9A-Fa-f]+$")

    // Oltre 8 byte il valore decodificato non sta piu' in un Long.
    private const val MAX_BYTE_LENGTH = 8

    // Numero massimo di decimali ammessi per un segnale.
    private const val MAX_DECIMALS = 4

    fun validate(file: PidDefinitionFile): List<String> {
        val errors = mutableListOf<String>()

        if (file.schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            errors += "schemaVersion ${file.schemaVersion} non supportato " +
                "(atteso $SUPPORTED_SCHEMA_VERSION)"
        }
        if (file.vehicle.isBlank()) {
            errors += "vehicle non può essere vuoto"
        }
        if (file.requests.isEmpty()) {
            errors += "requests non può essere vuoto"
        }

        // Signal ids share one set across all requests, so the same signal id in two different
        // requests counts as a duplicate.
        val requestIds = mutableSetOf<String>()
        val signalIds = mutableSetOf<String>()

        file.requests.forEach { request ->
            val label = request.id.ifBlank { "<id mancante>" }
            // A blank id is never added to the set, so two blank ids give two "senza id" errors
            // and no duplicate error.
            if (request.id.isBlank()) {
                errors += "richiesta senza id"
            } else if (!requestIds.add(request.id)) {
                errors += "id richiesta duplicato: ${request.id}"
            }

            // Ciascun campo esadecimale della richiesta va controllato.
            validateHex(request.ecu, "ecu di '$label'")?.let { errors += it }
            validateHex(request.responseId, "responseId di '$label'")?.let { errors += it }
            val serviceError = validateHex(request.service, "service di '$label'")
            if (serviceError != null) {
                errors += serviceError
            } else {
                // Whitelist solo su un esadecimale gia' valido: altrimenti
                // segnalerebbe due errori diversi per lo stesso guasto.
                validateAllowedService(request.service, label)?.let { errors += it }
            }
            validateHex(request.pid, "pid di '$label'")?.let { errors += it }
            // A value of 0 or any negative count is rejected.
            if (request.expectedFrames < 1) {
                errors += "expectedFrames di '$label' deve essere almeno 1"
            }

            // An empty list is reported here, and the loop below then simply runs zero times.
            if (request.signals.isEmpty()) {
                errors += "richiesta '$label' senza segnali"
            }
            request.signals.forEach { signal ->
                val signalLabel = signal.id.ifBlank { "<id mancante>" }
                val where = "segnale '$signalLabel' (richiesta '$label')"
                if (signal.id.isBlank()) {
                    errors += "segnale senza id in '$label'"
                } else if (!signalIds.add(signal.id)) {
                    errors += "id segnale duplicato: ${signal.id}"
                }
                if (signal.byteOffset < 0) {
                    errors += "$where: byteOffset negativo"
                }
                if (signal.byteLength < 1) {
                    errors += "$where: byteLength deve essere almeno 1"
                }
                // These two checks are independent: byteLength 0 fails only the lower bound, and 9
                // fails only this one.
                if (signal.byteLength > MAX_BYTE_LENGTH) {
                    errors += "$where: byteLength oltre $MAX_BYTE_LENGTH non è gestibile (overflow Long)"
                }
                // Equal min and max pass; only a strictly larger min fails.
                if (signal.min > signal.max) {
                    errors += "$where: min (${signal.min}) maggiore di max (${signal.max})"
                }
                // NaN and both infinities are rejected separately for scale and offset.
                if (signal.scale.isNaN() || signal.scale.isInfinite()) {
                    errors += "$where: scale non è un numero valido"
                }
                if (signal.offset.isNaN() || signal.offset.isInfinite()) {
                    errors += "$where: offset non è un numero valido"
                }
                val decimals = signal.decimals
                if (decimals < 0 || decimals > MAX_DECIMALS) {
                    errors += "$where: decimals deve stare fra 0 e $MAX_DECIMALS"
                }
                // Checked only when present: bit 8 fails the range check, and bitIndex 3 with
                // byteLength 2 fails the length check.
                signal.bitIndex?.let { bit ->
                    if (bit < 0 || bit >= 8) {
                        errors += "$where: bitIndex deve stare fra 0 e 7"
                    }
                    if (signal.byteLength != 1) {
                        errors += "$where: con bitIndex byteLength deve essere 1"
                    }
                }
                signal.group?.let { group ->
                    if (group.isBlank()) {
                        errors += "$where: group non può essere vuoto"
                    }
                }
                // A null section is accepted; a present one must match an entry of
                // PidSignalDefinition.SECTIONS exactly.
                signal.section?.let { section ->
                    if (section !in PidSignalDefinition.SECTIONS) {
                        errors += "$where: section deve essere uno fra ${PidSignalDefinition.SECTIONS}"
                    }
                }
            }
        }
        return errors
    }

    /** Messaggio se il testo non è esadecimale valido, altrimenti null. */
    private fun validateHex(value: String, field: String): String? =
        if (value.isNotEmpty() && value.matches(HEX_REGEX)) {
            null
        } else {
            "$field: '$value' non è esadecimale valido"
        }

    /**
     * requestId receives the label from validate, so it can be "<id mancante>" when the request
     * has no id.
     */
    private fun validateAllowedService(service: String, requestId: String): String? {
        val allowed = ObdCommandWhitelist.allowedReadServices
        // Uppercasing first makes a lowercase service such as '2a' compare as '2A'. The allowed
        // set is sorted in the message so its text does not depend on set order.
        return if (service.uppercase() in allowed) {
            null
        } else {
            "service di '$requestId': '$service' non è un servizio di sola lettura consentito " +
                "(ammessi: ${allowed.sorted().joinToString(", ")})"
        }
    }
}
