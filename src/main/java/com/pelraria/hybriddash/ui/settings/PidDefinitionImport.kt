/*
 * Suspending task that reads a picked document as text and imports it into the view model as PID
 * definitions, or reports the read problem.
 */
package com.pelraria.hybriddash.ui.settings

import android.content.Context
import android.net.Uri

import com.pelraria.hybriddash.ui.common.ImportedText
import com.pelraria.hybriddash.ui.common.readImportedText
import com.pelraria.hybriddash.ui.common.showImportProblem

import kotlinx.coroutines.CoroutineScope

internal class PidDefinitionImport(private val context: Context, private val uri: Uri, private val viewModel: SettingsViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only an Ok result carries text; every other ImportedText case goes to showImportProblem.
        when (val text = readImportedText(context, uri)) {
            is ImportedText.Ok -> viewModel.importPidDefinitions(text.text)
            else               -> showImportProblem(context, text)
        }
    }
}
