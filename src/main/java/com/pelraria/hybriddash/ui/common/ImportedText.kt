package com.pelraria.hybriddash.ui.common

/**
 * Outcome of reading an imported document, so callers can tell an oversized file from a failed
 * read.
 */
sealed interface ImportedText {
    data class Ok(val text: String) : ImportedText
    data object TooLarge : ImportedText
    data object Failed : ImportedText
}
