/*
 * Holds a string key naming DiscoveryViewModel beside a field of that type, which ties the key to
 * the class.
 */
package com.pelraria.hybriddash.ui.discovery;

public final class DiscoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.discovery.DiscoveryViewModel";

  static DiscoveryViewModel keepFieldType;
}
