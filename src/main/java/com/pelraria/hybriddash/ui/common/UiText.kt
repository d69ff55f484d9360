/*
 * Holds either literal text or a string resource id with format arguments, and turns either into a
 * String through a Context. asString does the same using the composition's LocalContext.
 */
package com.pelraria.hybriddash.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

sealed interface UiText {
    data class Raw(val text: String) : UiText
    data class Res(val id: Int, val args: List<Any>) : UiText {
        constructor(id: Int, vararg args: Any) : this(id, args.toList())
    }

    fun resolve(context: Context): String = when (this) {
        is Raw -> text
        is Res -> if (args.isEmpty()) {
            context.getString(id)
        } else {
            // Nested UiText arguments are resolved first. Other arguments are passed to the
            // formatter unchanged.
            context.getString(id, *args.map { if (it is UiText) it.resolve(context) else it }.toTypedArray())
        }
    }
}

@Composable
fun UiText.asString(): String {
    val context = LocalContext.current
    return resolve(context)
}
