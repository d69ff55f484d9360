/*
 * Holds the same key name and type field as the BindsModule key holder, here for KeyModule's
 * entry.
 */
package com.pelraria.hybriddash.ui.discovery;

public final class DiscoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.discovery.DiscoveryViewModel";

  static DiscoveryViewModel keepFieldType;
}
