/*
 * Loads and saves PID definitions as JSON through the store, validating on both paths. Reading
 * decodes strictly, so unknown keys fail parsing, and then runs the validator. Saving validates
 * first and writes pretty-printed text only when there are no errors, so invalid definitions never
 * reach the file.
 */
package com.pelraria.hybriddash.pids

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PidDefinitionRepository(private val store: PidDefinitionStore) {
    private val json = Json { ignoreUnknownKeys = false; prettyPrint = true; prettyPrintIndent = "  " }

    fun ensureInitialized(initialJson: String) = store.ensureInitialized(initialJson)

    fun load(): PidLoadResult = parseAndValidate(store.readRawText())

    fun parseAndValidate(text: String): PidLoadResult {
        val parsed = try {
            json.decodeFromString<PidDefinitionFile>(text)
        } catch (error: SerializationException) {
            // Decoding failures of either caught type become ParseFailed, using a fixed Italian
            // message when the exception has none; any other exception type propagates to the
            // caller.
            return PidLoadResult.ParseFailed(error.message ?: "JSON non valido")
        } catch (error: IllegalArgumentException) {
            return PidLoadResult.ParseFailed(error.message ?: "JSON non valido")
        }
        val errors = PidDefinitionValidator.validate(parsed)
        return if (errors.isEmpty()) PidLoadResult.Success(parsed) else PidLoadResult.ValidationFailed(errors)
    }

    fun save(definitions: PidDefinitionFile): PidLoadResult {
        val errors = PidDefinitionValidator.validate(definitions)
        if (errors.isNotEmpty()) return PidLoadResult.ValidationFailed(errors)
        store.writeRawText(encode(definitions))
        return PidLoadResult.Success(definitions)
    }

    fun encode(definitions: PidDefinitionFile): String = json.encodeToString(definitions)
}
