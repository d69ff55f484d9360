@file:JvmName("TripReportNotifierKt")

package com.pelraria.hybriddash.analytics

import android.content.Context

import com.pelraria.hybriddash.R

/**
 * Matching ignores case and accepts Italian and English spellings. Unknown values are returned
 * unchanged rather than dropped.
 */
fun localizeTripType(context: Context, tipoPercorso: String): String {
    return when (tipoPercorso.lowercase()) {
        "urbano", "urban" -> context.getString(R.string.trip_type_urban)
        "extraurbano", "suburban", "extra-urban" -> context.getString(R.string.trip_type_suburban)
        "autostrada", "motorway", "highway" -> context.getString(R.string.trip_type_highway)
        else -> tipoPercorso // Fallback per valori sconosciuti
    }
}
