package com.pelraria.hybriddash.ui.common

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares CSV text as a file via the system share sheet.
 *
 * The text is written to the app cache directory and exposed to the receiving
 * app through a [FileProvider] content URI.
 */
fun shareCsv(
    context: Context,
    fileName: String,
    csv: String,
    chooserTitle: String = "condividi file",
) {
    val file = File(context.cacheDir, fileName)
    file.writeText(csv)
    // The authority must match the provider declared for this package, and getUriForFile throws if
    // the file is outside its configured paths.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}
