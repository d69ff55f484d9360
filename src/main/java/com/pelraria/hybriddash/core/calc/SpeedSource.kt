/*
 * Origins a resolved speed can come from, in SpeedResolver's priority order.
 */
package com.pelraria.hybriddash.core.calc

enum class SpeedSource { WHEEL_ABS, STANDARD_PID, GPS }
