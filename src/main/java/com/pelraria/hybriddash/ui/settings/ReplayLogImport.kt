package com.pelraria.hybriddash.ui.settings

import android.content.Context
import android.net.Uri

import com.pelraria.hybriddash.ui.common.ImportedText
import com.pelraria.hybriddash.ui.common.readImportedText
import com.pelraria.hybriddash.ui.common.showImportProblem

import kotlinx.coroutines.CoroutineScope

private class ReplayLogImport(private val context: Context, private val uri: Uri, private val viewModel: SettingsViewModel) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unreadable or failed imports go to showImportProblem and import nothing.
        when (val text = readImportedText(context, uri)) {
            is ImportedText.Ok -> {
                // When the file name cannot be read from the uri, the log is stored as replay.csv.
                val name = fileNameOf(context, uri) ?: "replay.csv"
                viewModel.importReplayLog(name, text.text)
            }
            else               -> showImportProblem(context, text)
        }
    }
}
