/*
 * Wraps StandardPid's vehicle speed decoder as a function from raw string to nullable Int.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class PidSpeedKmhDecoder(private val pid: StandardPid) : (String) -> Int? {
    override fun invoke(raw: String) = pid.decodeSpeedKmh(raw)
}
