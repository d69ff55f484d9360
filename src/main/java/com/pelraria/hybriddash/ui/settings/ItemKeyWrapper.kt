package com.pelraria.hybriddash.ui.settings

internal class ItemKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The list hands over the index boxed as a Number; casting anything else throws.
     */
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    /**
     * Index must be within items, or this throws.
     */
    fun invoke(index: Int): Any? = key(items[index])
}
