/*
 * Implements the trial service over HTTPS. issue and sync each build a JSON body and hand it to
 * post. post sends the body to the base URL plus /v1/trials/<action> and parses the reply as a
 * JSON object. issue reads a token field from that object, and sync reads back its used list as a
 * set.
 */
package com.pelraria.hybriddash.core.license

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** HTTPS client for the trial endpoints. */
class TrialApi(private val baseUrl: String) : TrialService {
    /**
     * The legacy count is clamped to 0..5, so 7 is sent as 5 and -1 as 0. A reply without a token
     * field yields null.
     */
    override suspend fun issue(product: String, vehicle: String, installation: String, legacyUsed: Int): String? =
        post("issue", buildJsonObject {
            put("product", product); put("vehicle", vehicle); put("installation", installation)
            put("legacy_used", legacyUsed.coerceIn(0, 5))
        })["token"]?.jsonPrimitive?.content

    override suspend fun sync(token: String, used: Set<String>): Set<String> =
        post("sync", buildJsonObject {
            // The used set is sent sorted, so equal sets always give the same body. A reply
            // lacking used throws from getValue.
            put("token", token); put("used", JsonArray(used.sorted().map(::JsonPrimitive)))
        }).getValue("used").jsonArray.map { it.jsonPrimitive.content }.toSet()

    private suspend fun post(action: String, body: JsonObject) = withContext(Dispatchers.IO) {
        // A base URL that is not HTTPS fails with IllegalArgumentException before any connection
        // is opened.
        require(baseUrl.startsWith("https://")) { "Trial API requires HTTPS" }
        val url = baseUrl.trimEnd('/') + "/v1/trials/$action"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            connectTimeout = 10_000; readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // A 409 on issue becomes an empty object, which issue turns into a null token. Any
            // other status except 200 throws IllegalStateException.
            if (connection.responseCode == 409 && action == "issue") return@withContext JsonObject(emptyMap())
            check(connection.responseCode == 200) { "Check failed." }
            val bytes = connection.inputStream.use { input ->
                val buffer = ByteArrayOutputStream(); val chunk = ByteArray(1024)
                // Reads 1 KiB chunks until end of stream or until more than 16 KiB is buffered.
                // The require below then rejects any body past 16384 bytes without reading the
                // rest.
                while (buffer.size() <= 16 * 1024) {
                    val read = input.read(chunk); if (read < 0) break; buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            }
            require(bytes.size <= 16 * 1024)
            Json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        } finally { connection.disconnect() }
    }
}
