package com.pelraria.hybriddash.core.di

import com.pelraria.hybriddash.core.license.ProLicenseActions
import com.pelraria.hybriddash.core.license.ProLicenseGate
import dagger.BindsOptionalOf
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

// Entrambi i contratti di licenza sono opzionali: se nessun modulo li fornisce,
// chi li inietta riceve un Optional vuoto.
@Module
@InstallIn(SingletonComponent::class)
abstract class LicenseModule {

    /**
     * Code that injects the gate must handle an empty Optional.
     */
    @BindsOptionalOf
    abstract fun optionalLicenseGate(): ProLicenseGate

    /**
     * The same applies to the actions: with no provider, the Optional is empty.
     */
    @BindsOptionalOf
    abstract fun optionalLicenseActions(): ProLicenseActions
}
