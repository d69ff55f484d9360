package com.pelraria.hybriddash.auto

import android.content.Context
import com.pelraria.hybriddash.core.CarScreenPreferences
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.VehicleRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** Accesso Hilt per gli schermi Android Auto, che non sono entry point Android. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AutoEntryPoint {
    fun vehicleRepository(): VehicleRepository
    fun transportPreferences(): TransportPreferences
    fun displayPreferences(): DisplayPreferences
    fun vehicleBackgroundPreferences(): VehicleBackgroundPreferences
    fun carScreenPreferences(): CarScreenPreferences

    companion object {
        fun from(context: Context): AutoEntryPoint =
            EntryPointAccessors.fromApplication(context.applicationContext, AutoEntryPoint::class.java)
    }
}
