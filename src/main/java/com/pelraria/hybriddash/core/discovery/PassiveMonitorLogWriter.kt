package com.pelraria.hybriddash.core.discovery

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileWriter

/** File CSV del log passivo: su file nuovo o vuoto scrive prima l'intestazione,
 *  poi aggiunge sempre in coda. */
class PassiveMonitorLogWriter(file: File) : Closeable {
    private val writer: BufferedWriter

    init {
        file.parentFile?.mkdirs()
        // This must be checked before opening the writer, because opening in append mode creates
        // the file and an existing non-empty file must not get a second header.
        val needsHeader = !file.exists() || file.length() == 0L
        writer = BufferedWriter(FileWriter(file, true))
        if (needsHeader) {
            writer.write(HEADER)
            writer.newLine()
            writer.flush()
        }
    }

    fun append(timestampMillis: Long, rawFrame: String) {
        // Replacing commas with spaces keeps each row to the two columns in HEADER.
        writer.write("$timestampMillis,${rawFrame.replace(",", " ")}")
        writer.newLine()
        // Flushing after every row leaves the file complete up to the last frame even if close is
        // never called.
        writer.flush()
    }

    override fun close() = writer.close()

    companion object {
        const val HEADER = "timestampMillis,rawFrame"
    }
}
