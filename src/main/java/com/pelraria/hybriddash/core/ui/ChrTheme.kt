/*
 * Defines a UI colour palette in which each colour is a packed 0xAARRGGBB Int, all with full
 * alpha. The companion holds one fixed dark palette and one fixed light palette, and a selector
 * returns one of them from a boolean.
 */
package com.pelraria.hybriddash.core.ui

/**
 * Because this is a data class, two palettes with the same values compare equal, and copy() can
 * make a variant that changes only a few colours.
 */
data class ChrTheme(
    val isDark: Boolean,
    val deepBackground: Int,
    val surface: Int,
    val surfaceLit: Int,
    val electricFlow: Int,
    val thermalFlow: Int,
    val gaugePower: Int,
    val gaugeRpm: Int,
    val trendHigh: Int,
    val trendLow: Int,
    val regenFlow: Int,
    val grAccent: Int,
    val textPrimary: Int,
    val textSecondary: Int,
    val carLine: Int,
    val batteryCritical: Int,
    val batteryLow: Int,
    val batteryGood: Int,
    val batteryFull: Int,
) {
    companion object {
        /**
         * Each hex literal above 0x7FFFFFFF is a Long, so toInt() keeps the same bits as a
         * negative Int. For example, 0xFF000000 (4278190080) becomes -16777216.
         */
        val DARK = ChrTheme(
            isDark = true,
            deepBackground = 0xFF000000.toInt(),
            surface = 0xFF2A2D31.toInt(),
            surfaceLit = 0xFF3E4348.toInt(),
            electricFlow = 0xFF7FD4FF.toInt(),
            thermalFlow = 0xFFE8913A.toInt(),
            gaugePower = 0xFF3F93C4.toInt(),
            gaugeRpm = 0xFF3A5FB0.toInt(),
            trendHigh = 0xFF3F93C4.toInt(),
            trendLow = 0xFF2A4459.toInt(),
            regenFlow = 0xFF5FD39A.toInt(),
            grAccent = 0xFFD30000.toInt(),
            textPrimary = 0xFFF2F3F4.toInt(),
            textSecondary = 0xFF9AA0A6.toInt(),
            carLine = 0xFFFFFFFF.toInt(),
            batteryCritical = 0xFFE15554.toInt(),
            batteryLow = 0xFFD9B23C.toInt(),
            batteryGood = 0xFF4FBE8D.toInt(),
            batteryFull = 0xFF3E7BD6.toInt(),
        )
        /**
         * This palette sets the same fields as DARK. Here carLine reuses the textPrimary colour.
         */
        val LIGHT = ChrTheme(
            isDark = false,
            deepBackground = 0xFFFFFFFF.toInt(),
            surface = 0xFFDDE1E6.toInt(),
            surfaceLit = 0xFFC6CCD3.toInt(),
            electricFlow = 0xFF0B7FC4.toInt(),
            thermalFlow = 0xFFB4640E.toInt(),
            gaugePower = 0xFF10699F.toInt(),
            gaugeRpm = 0xFF27408A.toInt(),
            trendHigh = 0xFF10699F.toInt(),
            trendLow = 0xFF8FA6B8.toInt(),
            regenFlow = 0xFF17845A.toInt(),
            grAccent = 0xFFC00000.toInt(),
            textPrimary = 0xFF16191C.toInt(),
            textSecondary = 0xFF565D66.toInt(),
            carLine = 0xFF16191C.toInt(),
            batteryCritical = 0xFFC23B3A.toInt(),
            batteryLow = 0xFFA87F1F.toInt(),
            batteryGood = 0xFF1F8F63.toInt(),
            batteryFull = 0xFF1F5FB0.toInt(),
        )
        /**
         * Returns the shared DARK or LIGHT instance rather than building a new palette. True
         * selects DARK.
         */
        fun of(darkMode: Boolean): ChrTheme = if (darkMode) DARK else LIGHT
    }
}
