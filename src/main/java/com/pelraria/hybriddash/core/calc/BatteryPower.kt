/*
 * Converts battery voltage and current into electrical power in kilowatts.
 */
package com.pelraria.hybriddash.core.calc

object BatteryPower {
    /**
     * Watts divided by 1000, e.g. 200 V × 50 A = 10 kW; the current's sign carries through.
     */
    fun calculateKw(voltage: Double, currentAmps: Double): Double = voltage * currentAmps / 1000.0
}
