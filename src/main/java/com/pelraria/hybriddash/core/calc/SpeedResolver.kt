/*
 * Picks one speed by fixed priority: wheel/ABS first, then the standard PID, then GPS. Returns
 * null only when all three are missing.
 */
package com.pelraria.hybriddash.core.calc

object SpeedResolver {
    fun resolve(wheelSpeedKmh: Double?, standardPidSpeedKmh: Int?, gpsSpeedKmh: Double?): ResolvedSpeed? = when {
        wheelSpeedKmh != null -> ResolvedSpeed(wheelSpeedKmh, SpeedSource.WHEEL_ABS)
        standardPidSpeedKmh != null -> ResolvedSpeed(standardPidSpeedKmh.toDouble(), SpeedSource.STANDARD_PID)
        gpsSpeedKmh != null -> ResolvedSpeed(gpsSpeedKmh, SpeedSource.GPS)
        else -> null
    }
}
