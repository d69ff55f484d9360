/*
 * Loads logged entries, skipping the header line and any undecodable lines; a missing file gives
 * an empty list.
 */
package com.pelraria.hybriddash.core.discovery

import java.io.File

object DiscoveryLogReader {
    fun read(file: File): List<DiscoveryLogEntry> {
        if (!file.exists()) return emptyList()
        return file.readLines().drop(1).mapNotNull { DiscoveryLogCodec.decode(it) }
    }
}
