/*
 * Stores per-vehicle trial tokens and used ticket sets, plus this installation's identifier.
 */
package com.pelraria.hybriddash.core.license

interface TrialLedgerStorage {
    val installation: String
    fun token(vehicle: String): String?
    fun used(vehicle: String): Set<String>
    fun save(vehicle: String, token: String, used: Set<String>)
    fun vehicles(): List<String>
}
