/*
 * Appends encoded entries to a log file, writing the codec header only when the file is new or
 * empty. Every write is flushed, so each line reaches the file before the call returns.
 */
package com.pelraria.hybriddash.core.discovery

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileWriter

class DiscoveryLogWriter(
    file: File,
) : Closeable {
    private val writer: BufferedWriter

    init {
        file.parentFile?.mkdirs()
        val needsHeader = !file.exists() || file.length() == 0L
        // The file is opened in append mode, so existing entries are kept.
        writer = BufferedWriter(FileWriter(file, true))
        if (needsHeader) {
            writer.write(DiscoveryLogCodec.HEADER)
            writer.newLine()
            writer.flush()
        }
    }

    fun append(entry: DiscoveryLogEntry) {
        writer.write(DiscoveryLogCodec.encode(entry))
        writer.newLine()
        writer.flush()
    }

    override fun close() = writer.close()
}
