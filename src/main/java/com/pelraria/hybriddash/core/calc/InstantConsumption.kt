/*
 * Outcome of one consumption reading: a fuel figure, an Electric result for near-zero fuel flow,
 * or no reading.
 */
package com.pelraria.hybriddash.core.calc

sealed interface InstantConsumption {

    data class Value(
        val kmPerLiter: Double,
        val saturated: Boolean,
        val litersPer100Km: Double = 100.0 / kmPerLiter,
    ) : InstantConsumption

    data object Electric : InstantConsumption

    data object NotAvailable : InstantConsumption
}
