/*
 * Holds an immutable summary of one trip: distance, duration, speeds, electric-drive shares,
 * engine, coolant, battery charge, fuel and 12V readings. Nullable fields are readings that may be
 * missing, and the notifier shows them as "--".
 */
package com.pelraria.hybriddash.analytics

data class TripReport(
    val distanceKm: Double,
    val durationSeconds: Long,
    val vMedia: Double,
    val vMax: Int,
    val tipoPercorso: String,
    val evTimePct: Double,
    val evDistPct: Double,
    val maxRpm: Int,
    val coolantStart: Int?, // Opzionale
    val coolantEnd: Int?,   // Opzionale
    val coolantMax: Int?,   // Opzionale
    val socMin: Double?,
    val socMax: Double?,
    val socStart: Double?,
    val socEnd: Double?,
    val deltaSoc: Double?,
    val kmPerL: Double?,     // Opzionale
    val fuelLiters: Double,
    val v12End: Double?,    // Tensione a 12V a fine viaggio
    val warning12v: Boolean
)
