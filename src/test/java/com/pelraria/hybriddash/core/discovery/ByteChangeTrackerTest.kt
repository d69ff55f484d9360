/*
 * Checks that a byte is marked as changed until five seconds after it last changed, that new
 * positions count as changed, and that `reset()` forgets all history.
 */
package com.pelraria.hybriddash.core.discovery

import org.junit.Assert.assertEquals
import org.junit.Test

class ByteChangeTrackerTest {

    @Test
    fun bytesGoGrayFiveSecondsAfterTheirLastChange() {
        val tracker = ByteChangeTracker()
        assertEquals(listOf(true, true), tracker.update(0, listOf(1, 2)))
        assertEquals(listOf(true, true), tracker.update(1_000, listOf(1, 3)))
        // Byte 0 last changed at 0, byte 1 at 1000; a longer response makes byte 2 new.
        assertEquals(listOf(false, true, true), tracker.update(5_000, listOf(1, 3, 9)))
        // Byte 1 last changed at 1000, so at 6000 exactly five seconds have passed and it turns
        // gray; byte 2 appeared at 5000 and is still marked.
        assertEquals(listOf(false, false, true), tracker.update(6_000, listOf(1, 3, 9)))
        tracker.reset()
        // After `reset()` every byte counts as new again, even with values it has seen before.
        assertEquals(listOf(true, true, true), tracker.update(7_000, listOf(1, 3, 9)))
    }
}
