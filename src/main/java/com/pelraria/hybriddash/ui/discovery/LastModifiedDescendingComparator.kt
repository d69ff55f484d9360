package com.pelraria.hybriddash.ui.discovery

import java.io.File

/**
 * Compares two files by last-modified time, most recent first.
 */
class LastModifiedDescendingComparator : Comparator<File> {

    /**
     * Swapping the arguments to b, a reverses the natural order, so a newer timestamp sorts first;
     * equal timestamps compare as 0.
     */
    override fun compare(a: File, b: File): Int = compareValuesBy(b, a) { it.lastModified() }
}
