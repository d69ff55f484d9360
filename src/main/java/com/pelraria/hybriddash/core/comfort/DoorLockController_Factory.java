/*
 * Produces DoorLockController objects for Dagger with a DoorLockPreferences dependency: create
 * keeps the provider, and get asks it for a preferences instance that newInstance passes to the
 * constructor.
 */
package com.pelraria.hybriddash.core.comfort;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "BanJNDI",
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockController_Factory implements Factory<DoorLockController> {
  private final Provider<DoorLockPreferences> preferencesProvider;

  private DoorLockController_Factory(Provider<DoorLockPreferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public DoorLockController get() {
    // The provider is queried on each call, so whether controllers share one preferences object
    // depends on that provider's binding.
    return newInstance(preferencesProvider.get());
  }

  public static DoorLockController_Factory create(Provider<DoorLockPreferences> preferencesProvider) {
    return new DoorLockController_Factory(preferencesProvider);
  }

  public static DoorLockController newInstance(DoorLockPreferences preferences) {
    return new DoorLockController(preferences);
  }
}
