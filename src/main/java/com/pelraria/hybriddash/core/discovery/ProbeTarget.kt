/*
 * Describes one probe request; command uppercases service plus pid, so "21" and "c3" give "21C3".
 */
package com.pelraria.hybriddash.core.discovery

import java.util.Locale

data class ProbeTarget(
    val ecu: String,
    val responseId: String,
    val service: String,
    val pid: String,
) {
    val command: String get() = "$service$pid".uppercase(Locale.ROOT)
    val label: String get() = "$ecu $service$pid"
}
