/*
 * Wraps StandardPid's accelerator pedal decoder as a function from a raw response string to a
 * nullable Int.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class AcceleratorPedalPositionPercentDecoder(
    private val pid: StandardPid
) : (String) -> Int? {
    override fun invoke(raw: String) = pid.decodeAcceleratorPedalPositionPercent(raw)
}
