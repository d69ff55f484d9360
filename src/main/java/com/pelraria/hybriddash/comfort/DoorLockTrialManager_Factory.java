/*
 * Dagger factory for DoorLockTrialManager that combines a DoorLockTrialPreferences provider and an
 * AccessLicense provider. get resolves the preferences first and the license second. newInstance
 * then calls the constructor with them in that order.
 */
package com.pelraria.hybriddash.comfort;

import com.pelraria.hybriddash.core.license.AccessLicense;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockTrialManager_Factory implements Factory<DoorLockTrialManager> {
  private final Provider<DoorLockTrialPreferences> preferencesProvider;

  private final Provider<AccessLicense> accessProvider;

  private DoorLockTrialManager_Factory(Provider<DoorLockTrialPreferences> preferencesProvider,
      Provider<AccessLicense> accessProvider) {
    this.preferencesProvider = preferencesProvider;
    this.accessProvider = accessProvider;
  }

  @Override
  public DoorLockTrialManager get() {
    // Both providers are read on every call, and each call constructs a new manager.
    return newInstance(preferencesProvider.get(), accessProvider.get());
  }

  public static DoorLockTrialManager_Factory create(
      Provider<DoorLockTrialPreferences> preferencesProvider,
      Provider<AccessLicense> accessProvider) {
    return new DoorLockTrialManager_Factory(preferencesProvider, accessProvider);
  }

  // Used directly when the preferences and the license are already at hand, with no provider
  // lookups.
  public static DoorLockTrialManager newInstance(DoorLockTrialPreferences preferences,
      AccessLicense access) {
    return new DoorLockTrialManager(preferences, access);
  }
}
