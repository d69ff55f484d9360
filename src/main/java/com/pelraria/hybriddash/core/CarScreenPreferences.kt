package com.pelraria.hybriddash.core

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers the last car screen surface (size, dpi, time), shown in the settings diagnostics.
 */
@Singleton
class CarScreenPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _lastSeen = MutableStateFlow(
        CarScreenMetrics(
            width = prefs.getInt(KEY_WIDTH, 0),
            height = prefs.getInt(KEY_HEIGHT, 0),
            dpi = prefs.getInt(KEY_DPI, 0),
            seenAtMillis = prefs.getLong(KEY_SEEN_AT, 0L),
        )
    )
    val lastSeenFlow: StateFlow<CarScreenMetrics> = _lastSeen.asStateFlow()

    fun record(width: Int, height: Int, dpi: Int) {
        val metrics = CarScreenMetrics(width, height, dpi, System.currentTimeMillis())
        prefs.edit {
            putInt(KEY_WIDTH, width)
            putInt(KEY_HEIGHT, height)
            putInt(KEY_DPI, dpi)
            putLong(KEY_SEEN_AT, metrics.seenAtMillis)
        }
        _lastSeen.value = metrics
    }

    private companion object {
        private const val PREFS_NAME = "car_screen_preferences"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val KEY_DPI = "dpi"
        private const val KEY_SEEN_AT = "seen_at_millis"
    }
}
