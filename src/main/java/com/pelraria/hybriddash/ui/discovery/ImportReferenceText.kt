/*
 * Reads text from the picked document URI and hands it to the view model as a reference log. Any
 * other read result goes to showImportProblem instead, and the function suspends while reading.
 */
package com.pelraria.hybriddash.ui.discovery

import android.content.Context
import android.net.Uri
import com.pelraria.hybriddash.ui.common.ImportedText
import com.pelraria.hybriddash.ui.common.readImportedText
import com.pelraria.hybriddash.ui.common.showImportProblem

internal suspend fun importReferenceText(
    context: Context,
    uri: Uri,
    viewModel: DiscoveryViewModel,
) {
    when (val read = readImportedText(context, uri)) {
        is ImportedText.Ok -> viewModel.importReferenceLog(read.text)
        else -> showImportProblem(context, read)
    }
}
