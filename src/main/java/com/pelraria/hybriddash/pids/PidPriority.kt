/*
 * Four named priority levels for PIDs: FAST, HIGH, MEDIUM, LOW.
 */
package com.pelraria.hybriddash.pids

enum class PidPriority { FAST, HIGH, MEDIUM, LOW }
