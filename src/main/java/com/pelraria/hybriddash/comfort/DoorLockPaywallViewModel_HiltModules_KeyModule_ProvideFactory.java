/*
 * Dagger factory for the key-set entry of DoorLockPaywallViewModel. It has no dependencies, so
 * create hands out one shared instance held lazily in InstanceHolder.
 */
package com.pelraria.hybriddash.comfort;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockPaywallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DoorLockPaywallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Delegates to KeyModule.provide, which always returns true. The value only marks the key as
    // present.
    return DoorLockPaywallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DoorLockPaywallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DoorLockPaywallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
