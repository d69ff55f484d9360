/*
 * Dagger factory for GuidedDiscoveryViewModel's key-set entry. get() returns KeyModule.provide()
 * as a boxed value, and create() always returns the same instance.
 */
package com.pelraria.hybriddash.ui.discovery;

import dagger.internal.Factory;

public final class GuidedDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GuidedDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GuidedDiscoveryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class is initialized the first time create() uses it. The JVM runs that
   * initialization once, so INSTANCE is built only once.
   */
  private static final class InstanceHolder {
    static final GuidedDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GuidedDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
