/*
 * Installs a singleton-component Hilt binding so every injected DoorLockPurchases resolves to
 * NoDoorLockPurchases.
 */
package com.pelraria.hybriddash.comfort

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class DoorLockPurchasesModule {
    /**
     * Abstract binding with no body: Dagger constructs the implementation and returns it as the
     * interface.
     */
    @Binds
    abstract fun bindDoorLockPurchases(impl: NoDoorLockPurchases): DoorLockPurchases
}
