/*
 * Tracks one vehicle's trial tickets across journeys. metrics and automaticLock feed per-journey
 * peaks, and merge folds in server state. end must run between journeys before another ticket can
 * be consumed.
 */
package com.pelraria.hybriddash.core.license

/** One consumption decision per driving session: 0.3 km and 15 km/h, merged with the server's used tickets. */
class TrialJourney(
    val grant: TrialGrant,
    used: Set<String>,
    private val requireAutomaticLock: Boolean,
    private val persist: (Set<String>) -> Unit
) {
    /**
     * Ticket ids outside the grant are dropped, so remaining counts only granted tickets.
     */
    var used = used.intersect(grant.tickets.toSet()); private set
    private var distance = 0.0; private var speed = 0; private var automaticLock = false
    private var consumedThisJourney = false
    val remaining get() = grant.tickets.count { it !in used }
    /**
     * After the last ticket is consumed, allowed stays true until end is called.
     */
    val allowed get() = remaining > 0 || consumedThisJourney
    fun automaticLock() { automaticLock = true; consumeIfQualified() }
    fun metrics(distanceKm: Double, speedKmh: Int) {
        // NaN or infinite distances are ignored, and both values only rise within a journey.
        if (distanceKm.isFinite()) distance = maxOf(distance, distanceKm)
        speed = maxOf(speed, speedKmh); consumeIfQualified()
    }
    private fun consumeIfQualified() {
        if (!consumedThisJourney && distance >= 0.3 && speed >= 15 && (!requireAutomaticLock || automaticLock)) {
            // Takes the first unused ticket in grant order. With tickets [a, b, c] and used {a}, b
            // is taken; with none left it returns unchanged.
            val next = grant.tickets.firstOrNull { it !in used } ?: return
            val updated = used + next
            // persist runs first, so if it throws, used and the consumed flag stay unchanged.
            persist(updated); used = updated; consumedThisJourney = true
        }
    }
    fun merge(serverUsed: Set<String>) {
        // Server ids outside the grant throw IllegalArgumentException. The union never drops a
        // local ticket, and persist runs only when the set grows.
        require(serverUsed.all { it in grant.tickets })
        val updated = used + serverUsed
        if (updated != used) { persist(updated); used = updated }
    }
    /**
     * Used tickets are kept; only the per-journey state is reset.
     */
    fun end() { consumedThisJourney = false; automaticLock = false; distance = 0.0; speed = 0 }
}
