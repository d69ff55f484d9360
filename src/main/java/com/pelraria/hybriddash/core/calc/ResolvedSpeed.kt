/*
 * Pairs a speed in km/h with the source it was taken from.
 */
package com.pelraria.hybriddash.core.calc

data class ResolvedSpeed(val kmh: Double, val source: SpeedSource)
