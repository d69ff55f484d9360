/*
 * Sends activate, validate and deactivate requests for a license key as form-encoded POSTs and
 * turns each reply into a LicenseApiResult. Each public method only names the action and its
 * parameters, then delegates to post. post runs the blocking HTTP exchange on the IO dispatcher
 * and reads the success or error stream. It hands the text to parse and always disconnects
 * afterwards. Any I/O failure, empty error reply or body that is not a JSON object becomes a
 * NetworkError instead of an exception.
 */
package com.pelraria.hybriddash.license

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class HttpLemonSqueezyLicenseApi(
    private val baseUrl: String = "https://api.lemonsqueezy.com/v1/licenses",
) : LicenseApi {

    override suspend fun activate(licenseKey: String, instanceName: String): LicenseApiResult =
        post("activate", mapOf("license_key" to licenseKey, "instance_name" to instanceName))

    override suspend fun validate(licenseKey: String, instanceId: String): LicenseApiResult =
        post("validate", mapOf("license_key" to licenseKey, "instance_id" to instanceId))

    override suspend fun deactivate(licenseKey: String, instanceId: String): LicenseApiResult =
        post("deactivate", mapOf("license_key" to licenseKey, "instance_id" to instanceId))

    private suspend fun post(action: String, params: Map<String, String>): LicenseApiResult =
        withContext(Dispatchers.IO) {
            // Only values are URL-encoded and keys go in as written, so "a b" becomes
            // license_key=a+b.
            val body = params.entries.joinToString("&") { (key, value) ->
                "$key=${URLEncoder.encode(value, "UTF-8")}"
            }
            // The endpoint is baseUrl plus "/" plus the action, for example baseUrl/validate.
            val connection = (URL("$baseUrl/$action").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // A timeout throws SocketTimeoutException, an IOException, so it ends as a
                // NetworkError.
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            try {
                // Writing and closing the body sends the request, and this must happen before
                // responseCode is read.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Con codici HTTP fuori da 2xx il corpo va letto dall'errorStream,
                // altrimenti inputStream lancerebbe IOException.
                val stream = if (connection.responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                } ?: return@withContext LicenseApiResult.NetworkError(
                    "HTTP ${connection.responseCode} senza corpo",
                )
                // Kotlin's bufferedReader decodes as UTF-8 by default.
                val text = stream.bufferedReader().use { it.readText() }
                // A non-2xx reply whose body is a JSON object still becomes a Response, usually
                // with success false and error set.
                parse(text) ?: LicenseApiResult.NetworkError(
                    "risposta illeggibile (HTTP ${connection.responseCode})",
                )
            } catch (e: IOException) {
                // When the exception has no message, its class name, such as UnknownHostException,
                // stands in.
                LicenseApiResult.NetworkError(e.message ?: e.javaClass.simpleName)
            } finally {
                // Runs on every path, including the early return for a missing body.
                connection.disconnect()
            }
        }

    companion object {
        private const val TIMEOUT_MILLIS = 15_000

        /**
         * Converte il corpo della risposta LemonSqueezy in [LicenseApiResult.Response].
         * L'esito è il primo flag presente tra `activated`, `valid` e `deactivated`.
         * Ritorna null se il corpo non è un oggetto JSON.
         */
        fun parse(text: String): LicenseApiResult.Response? {
            // Malformed JSON and a root that is an array or primitive both return null.
            val root: JsonObject = runCatching { Json.parseToJsonElement(text).jsonObject }
                .getOrNull() ?: return null
            return LicenseApiResult.Response(
                success = root.bool("activated") ?: root.bool("valid") ?: root.bool("deactivated") ?: false,
                error = root.string("error"),
                licenseStatus = (root["license_key"] as? JsonObject)?.string("status"),
                instanceId = (root["instance"] as? JsonObject)?.string("id"),
                storeId = (root["meta"] as? JsonObject)?.int("store_id"),
                productId = (root["meta"] as? JsonObject)?.int("product_id"),
            )
        }

        // Lettura tollerante dei campi: se manca o ha un tipo inatteso, il valore è null.

        private fun JsonObject.bool(key: String): Boolean? =
            runCatching { this[key]?.jsonPrimitive?.booleanOrNull }.getOrNull()

        /**
         * runCatching turns a nested object or array, where jsonPrimitive throws, into null.
         */
        private fun JsonObject.string(key: String): String? =
            runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

        /**
         * intOrNull gives null for non-integers or out-of-range numbers, for example 12.5.
         */
        private fun JsonObject.int(key: String): Int? =
            runCatching { this[key]?.jsonPrimitive?.intOrNull }.getOrNull()
    }

}
