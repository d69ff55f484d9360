/*
 * Suspending task that reads a picked document as text and hands it, named by the document's
 * display name, to the view model as a replay log; read failures go to showImportProblem.
 */
package com.pelraria.hybriddash.ui.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.pelraria.hybriddash.ui.common.ImportedText
import com.pelraria.hybriddash.ui.common.readImportedText
import com.pelraria.hybriddash.ui.common.showImportProblem

import kotlinx.coroutines.CoroutineScope

internal class ReplayLogImport(private val context: Context, private val uri: Uri, private val viewModel: SettingsViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val text = readImportedText(context, uri)) {
            is ImportedText.Ok -> {
                // The name is queried only after a successful read; replay.csv is the fallback
                // when no name comes back.
                val name = fileNameOf(context, uri) ?: "replay.csv"
                viewModel.importReplayLog(name, text.text)
            }
            else               -> showImportProblem(context, text)
        }
    }
}

/** Nome visibile del documento scelto (DISPLAY_NAME); null se il provider non lo fornisce. */
private fun fileNameOf(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        // Column 0 is DISPLAY_NAME, the only projected column; an empty cursor gives null, and use
        // closes the cursor.
        if (it.moveToFirst()) it.getString(0) else null
    }
