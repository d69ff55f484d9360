package com.pelraria.hybriddash.core.render

/**
 * Quando uno snapshot è da considerare "fermo".
 */
object Freshness {

    /** Età oltre la quale uno snapshot è considerato fermo: 20 secondi. */
    const val STALE_AFTER_MILLIS: Long = 20 * 1_000L

    /**
     * Vero quando [snapshotMillis] è più vecchio di [STALE_AFTER_MILLIS] rispetto
     * a [nowMillis].
     */
    fun isStale(nowMillis: Long, snapshotMillis: Long): Boolean {
        // The comparison is strict. With now 30000 and snapshot 10000 the age is exactly 20000,
        // which is not stale. A snapshot newer than now gives a negative age and is never stale.
        return nowMillis - snapshotMillis > STALE_AFTER_MILLIS
    }
}
