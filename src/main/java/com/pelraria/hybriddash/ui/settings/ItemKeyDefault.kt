package com.pelraria.hybriddash.ui.settings

/**
 * Key function that returns null for every item, so the lazy list falls back to its own positional
 * keys.
 */
internal object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
