/*
 * Turns a picked document into one of three ImportedText outcomes. readImportedText opens the
 * content URI on the IO dispatcher, decodes it as UTF-8 in 8 KiB chunks and maps any thrown
 * exception to Failed. showImportProblem then shows a toast for the TooLarge outcome.
 */
package com.pelraria.hybriddash.ui.common

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.pelraria.hybriddash.R
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

sealed interface ImportedText {
    data class Ok(val text: String) : ImportedText
    data object TooLarge : ImportedText
    data object Failed : ImportedText
}

private const val MAX_IMPORT_CHARS = 5_000_000
private const val BUFFER_SIZE = 8 * 1024

/** Reads a picked document as text, off the main thread and with a size cap. */
suspend fun readImportedText(context: Context, uri: Uri): ImportedText = withContext(Dispatchers.IO) {
    runCatching {
        // A resolver that returns no stream is reported as Failed, the same as an exception.
        val stream = context.contentResolver.openInputStream(uri) ?: return@withContext ImportedText.Failed
        stream.use { input ->
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8), BUFFER_SIZE)
            val builder = StringBuilder()
            val buffer = CharArray(BUFFER_SIZE)
            while (true) {
                val read = reader.read(buffer)
                if (read == -1) break
                builder.appendRange(buffer, 0, read)
                // The cap is checked after each append, so reading stops once the text passes five
                // million chars. For example, 5,000,001 chars gives TooLarge. Returning here also
                // leaves the use block, which closes the stream.
                if (builder.length > MAX_IMPORT_CHARS) return@withContext ImportedText.TooLarge
            }
            ImportedText.Ok(builder.toString())
        }
    }.getOrDefault(ImportedText.Failed)
}

/** Shows a toast when an imported file was too large to read. */
fun showImportProblem(context: Context, result: ImportedText) {
    // Ok and Failed results show nothing.
    if (result is ImportedText.TooLarge) {
        Toast.makeText(context, context.getString(R.string.import_file_too_large), Toast.LENGTH_LONG).show()
    }
}
