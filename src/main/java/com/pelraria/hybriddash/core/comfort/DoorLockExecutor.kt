/*
 * Declares door lock and unlock actions; each suspending call returns a Boolean.
 */
package com.pelraria.hybriddash.core.comfort

interface DoorLockExecutor {
    suspend fun executeLock(): Boolean
    suspend fun executeUnlock(): Boolean
}
