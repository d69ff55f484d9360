/*
 * Turns a VIN or an adapter address into a hex SHA-256 fingerprint, trimming and uppercasing the
 * input and prefixing it with a source tag, so the same text from the two sources gives different
 * hashes; instanceName derives a short label from the tag and hash.
 */
package com.pelraria.hybriddash.core.license

import java.security.MessageDigest

data class VehicleFingerprint(val hash: String, val source: Source) {
    enum class Source { VIN, ADAPTER }
    companion object {
        private const val INSTANCE_HASH_CHARS = 16

        fun fromVin(vin: String): VehicleFingerprint {
            // " abc " and "ABC" normalize alike and so hash to the same value.
            val normalized = vin.trim().uppercase()
            return VehicleFingerprint(
                sha256("hybriddash-pro|vin|$normalized"),
                Source.VIN
            )
        }
        fun fromAdapterAddress(address: String): VehicleFingerprint {
            val normalized = address.trim().uppercase()
            return VehicleFingerprint(
                sha256("hybriddash-pro|bt|$normalized"),
                Source.ADAPTER
            )
        }
        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    val instanceName: String
        get() = "${if (source == Source.VIN) "vin" else "bt"}-${hash.take(INSTANCE_HASH_CHARS)}"
}
