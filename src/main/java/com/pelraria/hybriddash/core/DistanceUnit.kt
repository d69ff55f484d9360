/*
 * Converts kilometer-based values into the selected distance unit.
 */
package com.pelraria.hybriddash.core

import kotlin.math.roundToInt

/** Unità di distanza/velocità. */
enum class DistanceUnit(
    val label: String,
    val speedLabel: String,
    val perKilometer: Double
) {
    KILOMETERS("km", "km/h", 1.0),
    MILES("mi", "mph", 0.621371192237334);

    fun fromKm(km: Double): Double = km * perKilometer

    /**
     * Kilometers pass through unchanged; miles round to the nearest integer, e.g. 100 km/h gives
     * 62 mph.
     */
    fun speedFromKmh(kmh: Int): Int =
        if (this == KILOMETERS) kmh else (kmh * perKilometer).roundToInt()
}
