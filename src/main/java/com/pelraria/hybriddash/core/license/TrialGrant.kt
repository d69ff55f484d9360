/*
 * Holds a trial token with the ordered ticket ids journeys may consume.
 */
package com.pelraria.hybriddash.core.license

data class TrialGrant(val token: String, val tickets: List<String>)
