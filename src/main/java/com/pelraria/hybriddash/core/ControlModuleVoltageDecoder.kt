/*
 * Wraps StandardPid's control module voltage decoder as a function from raw string to nullable
 * Double.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class ControlModuleVoltageDecoder(private val pid: StandardPid) : (String) -> Double? {
    override fun invoke(raw: String) = pid.decodeControlModuleVoltage(raw)
}
