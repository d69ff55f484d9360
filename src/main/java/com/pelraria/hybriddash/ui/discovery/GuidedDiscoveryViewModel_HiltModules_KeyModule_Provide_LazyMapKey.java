/*
 * Holds the key name and type field for KeyModule's entry, matching the BindsModule holder for
 * GuidedDiscoveryViewModel.
 */
package com.pelraria.hybriddash.ui.discovery;

public final class GuidedDiscoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.discovery.GuidedDiscoveryViewModel";

  static GuidedDiscoveryViewModel keepFieldType;
}
