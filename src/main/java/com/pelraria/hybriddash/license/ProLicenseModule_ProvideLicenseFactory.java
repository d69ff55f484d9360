/*
 * Supplies the AccessLicense by handing three dependencies to
 * ProLicenseModule.INSTANCE.provideLicense: a Context, a ProLicenseStore and
 * DoorLockTrialPreferences. Each get call reads every provider once and runs the module method
 * again. A null result is rejected before it can be injected.
 */
package com.pelraria.hybriddash.license;

import android.content.Context;

import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences;
import com.pelraria.hybriddash.core.license.AccessLicense;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProLicenseModule_ProvideLicenseFactory implements Factory<AccessLicense> {
  // Each field holds a provider rather than a value, so nothing is resolved until get runs.
  private final Provider<Context> contextProvider;

  private final Provider<ProLicenseStore> storeProvider;

  private final Provider<DoorLockTrialPreferences> preferencesProvider;

  private ProLicenseModule_ProvideLicenseFactory(Provider<Context> contextProvider,
      Provider<ProLicenseStore> storeProvider,
      Provider<DoorLockTrialPreferences> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public AccessLicense get() {
    // Providers are read left to right, so the context comes first, then the store, then the
    // preferences. If any of them throws, the later ones are not read and no license is built.
    return provideLicense(contextProvider.get(), storeProvider.get(), preferencesProvider.get());
  }

  public static ProLicenseModule_ProvideLicenseFactory create(Provider<Context> contextProvider,
      Provider<ProLicenseStore> storeProvider, Provider<DoorLockTrialPreferences> preferencesProvider) {
    return new ProLicenseModule_ProvideLicenseFactory(contextProvider, storeProvider, preferencesProvider);
  }

  public static AccessLicense provideLicense(Context context, ProLicenseStore store,
      DoorLockTrialPreferences preferences) {
    // Throws if provideLicense returns null.
    return Preconditions.checkNotNullFromProvides(ProLicenseModule.INSTANCE.provideLicense(context, store, preferences));
  }
}
