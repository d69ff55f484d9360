package com.pelraria.hybriddash.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Resolves with the composition's context, so it can only be called from composable code.
 */
@Composable
fun UiText.asString(): String {
    val context = LocalContext.current
    return resolve(context)
}
