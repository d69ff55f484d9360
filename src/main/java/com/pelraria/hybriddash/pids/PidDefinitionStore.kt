/*
 * Keeps the definitions JSON as raw text in one file, and each write creates the parent
 * directories first. ensureInitialized seeds the file only when it is missing, so existing content
 * is never overwritten.
 */
package com.pelraria.hybriddash.pids

import java.io.File

class PidDefinitionStore(private val targetFile: File) {
    fun exists(): Boolean = targetFile.exists()

    fun ensureInitialized(initialJson: String) {
        if (!targetFile.exists()) {
            targetFile.parentFile?.mkdirs()
            targetFile.writeText(initialJson)
        }
    }

    fun readRawText(): String = targetFile.readText()

    fun writeRawText(text: String) {
        targetFile.parentFile?.mkdirs()
        targetFile.writeText(text)
    }
}
