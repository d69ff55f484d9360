/*
 * Bundles the chosen power, consumption and distance units; DEFAULT is kilowatt, km per liter and
 * kilometers.
 */
package com.pelraria.hybriddash.core

data class DisplayUnits(
    val power: PowerUnit = PowerUnit.KILOWATT,
    val consumption: ConsumptionUnit = ConsumptionUnit.KM_PER_LITER,
    val distance: DistanceUnit = DistanceUnit.KILOMETERS
) {
    companion object {
        val DEFAULT = DisplayUnits()
    }
}
