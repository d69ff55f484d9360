/*
 * Wraps StandardPid's RPM decoder as a function from raw string to nullable Int.
 */
package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.obd.StandardPid

internal class RpmDecoder(private val pid: StandardPid) : (String) -> Int? {
    override fun invoke(raw: String) = pid.decodeRpm(raw)
}
