package com.pelraria.hybriddash.core

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persists the fuel consumption correction factor written by the calibration screen. Singleton,
 * so the repository reads a new factor on its next poll cycle.
 */
@Singleton
class ConsumptionPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Fattore di taratura del consumo; 1.0 = nessuna correzione. Double salvato come bit Long. */
    var correctionFactor: Double
        get() = Double.fromBits(prefs.getLong(KEY_CORRECTION_FACTOR, 1.0.toBits()))
        set(value) = prefs.edit { putLong(KEY_CORRECTION_FACTOR, value.toBits()) }

    private companion object {
        private const val PREFS_NAME = "consumption_preferences"
        private const val KEY_CORRECTION_FACTOR = "correction_factor"
    }
}
