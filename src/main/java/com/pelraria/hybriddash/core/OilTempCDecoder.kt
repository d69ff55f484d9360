/*
 * Wraps StandardPid's oil temperature decoder as a raw-string-to-nullable-Int function.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class OilTempCDecoder(private val pid: StandardPid) : (String) -> Int? {
    override fun invoke(raw: String) = pid.decodeOilTempC(raw)
}
