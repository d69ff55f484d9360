/*
 * Registers application-wide singleton bindings with Hilt: the two interfaces resolve to their
 * concrete classes, and the trip log repository is built from the application context.
 */
package com.pelraria.hybriddash.core.di

import android.content.Context
import com.pelraria.hybriddash.core.AndroidTripWakeLock
import com.pelraria.hybriddash.core.DefaultVehicleRepository
import com.pelraria.hybriddash.core.TripWakeLock
import com.pelraria.hybriddash.core.VehicleRepository
import com.pelraria.hybriddash.logging.TripLogRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class CoreModule {
    // VehicleRepository è implementato da DefaultVehicleRepository.
    @Binds
    @Singleton
    abstract fun bindVehicleRepository(impl: DefaultVehicleRepository): VehicleRepository

    /**
     * Every injection of TripWakeLock gets the same AndroidTripWakeLock instance.
     */
    @Binds
    @Singleton
    abstract fun bindTripWakeLock(impl: AndroidTripWakeLock): TripWakeLock

    companion object {
        @Provides
        @Singleton
        fun provideTripLogRepository(@ApplicationContext context: Context): TripLogRepository =
            TripLogRepository(context)
    }
}
