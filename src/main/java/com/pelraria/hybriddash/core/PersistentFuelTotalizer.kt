package com.pelraria.hybriddash.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PersistentFuelTotalizer @Inject constructor(
    @ApplicationContext context: Context
) {
    private companion object {
        private const val PREFS_NAME = "fuel_totalizer"
        private const val KEY_DISTANCE = "total_distance_km"
        private const val KEY_LITERS = "total_liters"

        private const val MILLIS_PER_HOUR = 3_600_000.0

        // Samples further apart than this are not interpolated.
        private const val GAP_TIMEOUT_MILLIS = 60_000L

        private const val EPSILON_LITERS = 1e-6
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _totalDistanceKm = MutableStateFlow(prefs.getStoredDouble(KEY_DISTANCE))
    val totalDistanceKm: StateFlow<Double> = _totalDistanceKm.asStateFlow()

    private val _totalLiters = MutableStateFlow(prefs.getStoredDouble(KEY_LITERS))
    val totalLiters: StateFlow<Double> = _totalLiters.asStateFlow()

    private var lastTimestampMillis: Long? = null
    private var lastSpeedKmh: Double = 0.0
    private var lastLitersPerHour: Double = 0.0

    // Integrates speed and fuel rate with the trapezoidal rule between consecutive samples.
    fun onSample(timestampMillis: Long, speedKmh: Double, litersPerHour: Double) {
        val last = lastTimestampMillis
        if (last != null) {
            val deltaHours = (timestampMillis - last) / MILLIS_PER_HOUR
            // Non-positive gaps (duplicate or out-of-order timestamps) and gaps over a minute add
            // nothing, but the sample still becomes the new baseline.
            if (timestampMillis - last in 1L..GAP_TIMEOUT_MILLIS) {
                _totalDistanceKm.value =
                    _totalDistanceKm.value + ((lastSpeedKmh + speedKmh) / 2.0 * deltaHours)
                _totalLiters.value =
                    _totalLiters.value + ((lastLitersPerHour + litersPerHour) / 2.0 * deltaHours)
                // Persists on every integrated sample, so the totals survive process death up to
                // the last sample.
                persist()
            }
        }
        // The first sample after startup or reset only sets the baseline.
        lastTimestampMillis = timestampMillis
        lastSpeedKmh = speedKmh
        lastLitersPerHour = litersPerHour
    }

    // Null while the counted fuel does not exceed EPSILON_LITERS.
    fun averageKmPerLiter(): Double? {
        // The epsilon avoids a huge or infinite ratio when almost no fuel has been counted.
        return if (_totalLiters.value > EPSILON_LITERS) {
            _totalDistanceKm.value / _totalLiters.value
        } else {
            null
        }
    }

    fun reset() {
        _totalDistanceKm.value = 0.0
        _totalLiters.value = 0.0
        // Delta continuity must also reset: otherwise the next onSample interpolates the
        // pre-reset speed and fuel rate across the reset instant.
        lastTimestampMillis = null
        persist()
    }

    private fun persist() {
        prefs.edit {
            putStoredDouble(KEY_DISTANCE, _totalDistanceKm.value)
            putStoredDouble(KEY_LITERS, _totalLiters.value)
        }
    }

    // Store doubles via bitcast Long since SharedPreferences has no double accessor;
    // the roundtrip is bit-exact.
    private fun SharedPreferences.getStoredDouble(key: String): Double =
        Double.fromBits(getLong(key, 0.0.toBits()))

    private fun SharedPreferences.Editor.putStoredDouble(
        key: String,
        value: Double
    ): SharedPreferences.Editor = putLong(key, value.toBits())
}
