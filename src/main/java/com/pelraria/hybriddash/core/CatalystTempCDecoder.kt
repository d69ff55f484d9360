/*
 * Wraps StandardPid's catalyst temperature decoder as a raw-string-to-nullable-Double function.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class CatalystTempCDecoder(private val pid: StandardPid) : (String) -> Double? {
    override fun invoke(raw: String) = pid.decodeCatalystTempC(raw)
}
