/*
 * Dagger factory for KeyModule's key-set entry. get() and provide() both return
 * KeyModule.provide(), and create() hands out one shared instance.
 */
package com.pelraria.hybriddash.ui.discovery;

import dagger.internal.Factory;

public final class DiscoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DiscoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DiscoveryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class is initialized the first time create() reads it. The JVM runs that
   * initialization once, so the single instance is built only once and only when it is needed.
   */
  private static final class InstanceHolder {
    static final DiscoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DiscoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
