package com.pelraria.hybriddash.ui.settings

internal class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Boxed index from the list is cast to Number; any other type throws.
     */
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    /**
     * Content type is looked up by position, so index must be valid for items.
     */
    fun invoke(index: Int): Any? = contentType(items[index])
}
