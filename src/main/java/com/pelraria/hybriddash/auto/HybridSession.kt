/*
 * Each car session gets its first screen from AutoScreenProvider, built with the session's
 * carContext.
 */
package com.pelraria.hybriddash.auto

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

class HybridSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        return AutoScreenProvider.createScreen(carContext)
    }
}
