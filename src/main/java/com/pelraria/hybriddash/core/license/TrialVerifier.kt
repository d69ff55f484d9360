/*
 * Accepts a token of the form payload.signature only when an RSA SHA-256 signature over the
 * payload text checks out and the decoded JSON payload has version 1, the expected product,
 * vehicle and installation, and a short list of distinct well-formed ticket ids; any failed check
 * or exception inside runCatching yields null instead of a TrialGrant.
 */
package com.pelraria.hybriddash.core.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TrialVerifier(publicKeyBase64: String) {
    /**
     * An undecodable key leaves this null, and requireNotNull then makes every verify call return
     * null.
     */
    private val key: PublicKey? = runCatching {
        KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)))
    }.getOrNull()

    fun verify(
        token: String,
        product: String,
        vehicle: String,
        installation: String
    ): TrialGrant? = runCatching {
        val parts = token.split('.')
        require(parts.size == 2 && token.length <= 8192)
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(requireNotNull(key))
        // The signature covers the still-encoded ASCII text of the first part, not its decoded
        // bytes.
        signature.update(parts[0].toByteArray(Charsets.US_ASCII))
        require(signature.verify(Base64.getUrlDecoder().decode(parts[1])))

        val payload = Json.parseToJsonElement(
            Base64.getUrlDecoder().decode(parts[0]).toString(Charsets.UTF_8)
        ).jsonObject
        require(payload.getValue("v").jsonPrimitive.int == 1)
        require(payload.getValue("product").jsonPrimitive.content == product)
        require(payload.getValue("vehicle").jsonPrimitive.content == vehicle)
        require(payload.getValue("installation").jsonPrimitive.content == installation)
        val ids = payload.getValue("tickets").jsonArray.map { it.jsonPrimitive.content }
        require(ids.size <= 5 && ids.distinct().size == ids.size)
        // Each id must be exactly 36 characters drawn from lowercase hex digits and hyphens.
        ids.forEach { require(Regex("[a-f0-9-]{36}").matches(it)) }
        TrialGrant(token, ids)
    }.getOrNull()
}
