/*
 * Keeps the license key, the map of activation instance ids to license key ids, and the last
 * validation time in one private SharedPreferences file. Each property reads on get and writes on
 * set. Activations are stored as a set of "instanceId|licenseKeyId" strings and parsed back into a
 * map on read.
 */
package com.pelraria.hybriddash.license

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persistenza della licenza su SharedPreferences (non cifrata).
 * Implementa [LicenseStorage]. `@Inject constructor` così Hilt può costruire
 * questa classe concreta.
 */
@Singleton
class ProLicenseStore @Inject constructor(@ApplicationContext context: Context) : LicenseStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences("pro_license", Context.MODE_PRIVATE)

    override var licenseKey: String?
        get() = prefs.getString(KEY_LICENSE, null)
        set(value) {
            // Setting null makes SharedPreferences remove the key, so the getter returns null
            // again.
            prefs.edit { putString(KEY_LICENSE, value) }
        }

    override var activations: Map<String, String>
        get() {
            // Le righe senza separatore vengono scartate.
            val saved = prefs.getStringSet(KEY_ACTIVATIONS, emptySet()).orEmpty()
            return saved.mapNotNull { row ->
                val parts = row.split(SEPARATOR, limit = 2)
                if (parts.size != 2) return@mapNotNull null
                parts[0] to parts[1]
            }.toMap()
        }
        set(value) {
            prefs.edit {
                // Each write replaces the whole stored set; an empty map stores an empty set.
                putStringSet(KEY_ACTIVATIONS, value.map { (instanceId, licenseId) ->
                    "$instanceId$SEPARATOR$licenseId"
                }.toSet())
            }
        }

    /**
     * This is 0 until the first write.
     */
    override var lastValidatedMillis: Long
        get() = prefs.getLong(KEY_LAST_VALIDATED, 0L)
        set(value) {
            prefs.edit { putLong(KEY_LAST_VALIDATED, value) }
        }

    private companion object {
        const val KEY_LICENSE = "license_key"

        /** Formato riga: "instanceId|licenseKeyId". */
        const val KEY_ACTIVATIONS = "activations"
        const val SEPARATOR = "|"
        const val KEY_LAST_VALIDATED = "last_validated_millis"
    }
}
