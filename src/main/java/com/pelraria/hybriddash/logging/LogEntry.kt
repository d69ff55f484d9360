/*
 * A timestamped command and response pair that LogCsvCodec writes to and reads from CSV lines.
 */
package com.pelraria.hybriddash.logging

data class LogEntry(val timestampMillis: Long, val command: String, val response: String)
