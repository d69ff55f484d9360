/*
 * Three lamp states that BrakeModeFlag.update returns for the BRK flag.
 */
package com.pelraria.hybriddash.core.render

enum class BrakeModeFlagState { HYD, REGEN_ON, REGEN_DIM }
