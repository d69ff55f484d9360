/*
 * Splits text into a trimmed header and rows and drops blank lines. Each line is split on every
 * delimiter, with no quote handling.
 */
package com.pelraria.hybriddash.core.discovery

object GenericCsvParser {
    fun parse(text: String, delimiter: Char = ','): GenericCsvLog {
        val lines = text.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return GenericCsvLog(emptyList(), emptyList())
        val header = lines.first().split(delimiter).map { it.trim() }
        // Rows may have more or fewer cells than the header.
        val rows = lines.drop(1).map { line -> line.split(delimiter).map { it.trim() } }
        return GenericCsvLog(header, rows)
    }
}
