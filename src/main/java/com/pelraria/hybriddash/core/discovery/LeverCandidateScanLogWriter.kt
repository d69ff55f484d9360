package com.pelraria.hybriddash.core.discovery

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileWriter

/**
 * File CSV della scansione dei candidati per la leva: una riga per frame
 * grezzo. Su file nuovo o vuoto scrive prima l'intestazione, poi aggiunge
 * sempre in coda. Nessuna analisi qui: sta fuori.
 */
class LeverCandidateScanLogWriter(file: File) : Closeable {
    private val writer: BufferedWriter

    init {
        file.parentFile?.mkdirs()
        // The check runs before the writer opens the file in append mode, because the append
        // writer creates the file, after which it would no longer look new.
        val needsHeader = !file.exists() || file.length() == 0L
        writer = BufferedWriter(FileWriter(file, true))
        if (needsHeader) {
            writer.write(HEADER)
            writer.newLine()
            writer.flush()
        }
    }

    fun append(timestampMillis: Long, candidateId: String, rawFrame: String) {
        // Commas inside the frame become spaces so each row keeps exactly three columns. The
        // candidate id is written unchanged, so it must not contain commas.
        writer.write("$timestampMillis,$candidateId,${rawFrame.replace(",", " ")}")
        writer.newLine()
        // Flushing after every row keeps the rows already written if the process stops before
        // close.
        writer.flush()
    }

    override fun close() = writer.close()

    companion object {
        const val HEADER = "timestampMillis,candidateId,rawFrame"
    }
}
