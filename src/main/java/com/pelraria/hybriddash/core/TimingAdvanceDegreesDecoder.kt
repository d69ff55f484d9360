/*
 * Function object that hands timing-advance decoding of a value string to the given PID.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

private class TimingAdvanceDegreesDecoder(
    private val pid: StandardPid
) : (String) -> Double? {
    override fun invoke(value: String): Double? = pid.decodeTimingAdvanceDegrees(value)
}
