/*
 * Wraps StandardPid's mass air flow decoder as a raw-string-to-nullable-Double function.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class MafGramsPerSecDecoder(private val pid: StandardPid) : (String) -> Double? {
    override fun invoke(raw: String) = pid.decodeMafGramsPerSec(raw)
}
