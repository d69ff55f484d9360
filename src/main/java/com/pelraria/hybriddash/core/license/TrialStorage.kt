/*
 * Keeps a small JSON ledger in the app's no-backup files directory: a random installation
 * identifier plus, under each vehicle key, the current token and the sorted list of used tickets.
 * The constructor either creates and writes a new identity or loads the existing file, and every
 * later read works on the in-memory copy. save builds the new root, writes it through write, and
 * only then replaces the in-memory copy, so memory matches disk when a write throws.
 */
package com.pelraria.hybriddash.core.license

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Registro locale delle sessioni trial: identificativo installazione + per ogni
 * veicolo il token vigente e i ticket già usati. Scritture atomiche con AtomicFile.
 */
class TrialStorage(context: Context) : TrialLedgerStorage {
    private val file = AtomicFile(File(context.noBackupFilesDir, "trial-v1.json"))
    private var root: JsonObject =
        // Nessuna traccia del file (né `.bak` né `.new`): primo avvio, genera una nuova identità.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists() &&
            !File(file.baseFile.path + ".new").exists()
        ) {
            val fresh = buildJsonObject {
                val seed = SecureRandom().generateSeed(32)
                // 32 random bytes become 64 lowercase hex characters, two per byte.
                put("installation", seed.joinToString("") { "%02x".format(it) })
            }
            write(fresh)
            fresh
        } else {
            // Malformed JSON or a non-object root throws here, so construction fails instead of
            // starting with an empty ledger.
            Json.parseToJsonElement(file.readFully().toString(Charsets.UTF_8)).jsonObject
        }

    override val installation: String
        get() = root.getValue("installation").jsonPrimitive.content

    @Synchronized
    override fun token(vehicle: String): String? =
        (root[vehicle] as? JsonObject)?.get("token")?.jsonPrimitive?.content

    @Synchronized
    override fun used(vehicle: String): Set<String> =
        (root[vehicle] as? JsonObject)?.get("used")?.jsonArray
            ?.map { it.jsonPrimitive.content }
            ?.toSet()
            ?: emptySet()

    @Synchronized
    override fun vehicles(): List<String> =
        root.keys.filterNot { it == "installation" }

    @Synchronized
    override fun save(vehicle: String, token: String, used: Set<String>) {
        val next = buildJsonObject {
            put("token", token)
            // Sorting makes the written array order independent of the set's iteration order.
            put("used", JsonArray(used.sorted().map { JsonPrimitive(it) }))
        }
        val updated = JsonObject(root + (vehicle to next))
        write(updated)
        root = updated
    }

    private fun write(value: JsonObject) {
        val out = file.startWrite()
        try {
            out.write(value.toString().toByteArray(Charsets.UTF_8))
            // Flushes the bytes to storage before finishWrite commits the new file; on any
            // exception failWrite discards the partial write and the error is rethrown to the
            // caller.
            out.fd.sync()
            file.finishWrite(out)
        } catch (ex: Exception) {
            file.failWrite(out)
            throw ex
        }
    }
}
