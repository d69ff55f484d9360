/*
 * Dagger factory for LicenseViewModel's key-set entry. get() returns KeyModule.provide() as a
 * boxed value, and create() returns one shared instance.
 */
package com.pelraria.hybriddash.ui.license;

import dagger.internal.Factory;

public final class LicenseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LicenseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LicenseViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder is initialized once, the first time create() uses it, so every caller gets the
   * same INSTANCE.
   */
  private static final class InstanceHolder {
    static final LicenseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LicenseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
