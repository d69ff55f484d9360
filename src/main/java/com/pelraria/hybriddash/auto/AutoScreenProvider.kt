package com.pelraria.hybriddash.auto

import androidx.car.app.CarContext
import androidx.car.app.Screen

/** Indirection point to assemble the Android Auto [Screen]. */
object AutoScreenProvider {
    /**
     * Each call builds a new grid screen bound to the given car context.
     */
    fun createScreen(carContext: CarContext): Screen = HybridGridScreen(carContext)
}
