package com.pelraria.hybriddash.license

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Check "questo APK è firmato con la release key di produzione?".
 *
 * Confronta lo SHA-256 del certificato DER di ogni firmatario con l'impronta
 * della release key. L'impronta è pubblica per definizione (chiunque legge il
 * certificato DER nell'APK la conosce già).
 *
 * Verificabile con:
 * ```
 * apksigner verify --print-certs <apk> | grep SHA-256
 * ```
 */
object SigningCheck {

    private const val RELEASE_CERT_SHA256 =
        "9AF954750D3DB1F30121BD64B679FE20AEC65F5877CF176B15F8B7EABA23E4ED"

    /**
     * Any exception, such as a missing package, yields false.
     */
    fun isReleaseSigned(context: Context): Boolean = runCatching {
        val pm = context.packageManager
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo ?: return@runCatching false
            // Con più firmatari si usano quelli correnti dell'APK,
            // altrimenti la storia dei certificati di firma.
            if (info.hasMultipleSigners()) {
                info.apkContentsSigners
            } else {
                // After key rotation the history also holds older certificates, and each of them
                // must then match the fingerprint too.
                info.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES,
            ).signatures
        }
        // all() is true on an empty array, so having no signers must be rejected here.
        if (signers.isNullOrEmpty()) return@runCatching false
        // Match esatto su TUTTI i certificati.
        signers.all { cert -> sha256(cert.toByteArray()) == RELEASE_CERT_SHA256 }
    }.getOrElse { false }

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Uppercase, two digits per byte, to match RELEASE_CERT_SHA256. Byte -1 gives "FF" and 10
        // gives "0A".
        return digest.joinToString("") { "%02X".format(it) }
    }
}
