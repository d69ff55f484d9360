/*
 * Holds a parsed CSV header and rows and turns two columns into (seconds, value) pairs. Time cells
 * may be plain numbers or hours:minutes:seconds text.
 */
package com.pelraria.hybriddash.core.discovery

data class GenericCsvLog(
    val header: List<String>,
    val rows: List<List<String>>,
) {
    /**
     * Returns null instead of -1 for an absent name; with duplicate names, the first one is used.
     */
    fun columnIndex(name: String): Int? = header.indexOf(name).takeIf { it >= 0 }

    /** Numeric series from two columns, skipping rows with missing or unparsable cells. */
    fun doubleSeries(timeColumnIndex: Int, valueColumnIndex: Int): List<Pair<Double, Double>> =
        rows.mapNotNull { row ->
            val time = row.getOrNull(timeColumnIndex)?.let(::parseTimeToSeconds)
            val value = row.getOrNull(valueColumnIndex)?.toDoubleOrNull()
            if (time != null && value != null) time to value else null
        }

    private fun parseTimeToSeconds(value: String): Double? {
        // A plain number is taken to be seconds already.
        value.toDoubleOrNull()?.let { return it }
        val parts = value.trim().split(":")
        if (parts.size == 3) {
            val hours = parts[0].toDoubleOrNull() ?: return null
            val minutes = parts[1].toDoubleOrNull() ?: return null
            val seconds = parts[2].toDoubleOrNull() ?: return null
            // For example, 01:02:03.5 gives 3600 + 120 + 3.5 = 3723.5 seconds.
            return hours * 3600 + minutes * 60 + seconds
        }
        return null
    }
}
