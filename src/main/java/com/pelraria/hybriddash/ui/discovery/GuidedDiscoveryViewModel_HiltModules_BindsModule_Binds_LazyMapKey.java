/*
 * Holds a string key naming GuidedDiscoveryViewModel beside a field of that type, which links the
 * key to the class.
 */
package com.pelraria.hybriddash.ui.discovery;

public final class GuidedDiscoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.discovery.GuidedDiscoveryViewModel";

  static GuidedDiscoveryViewModel keepFieldType;
}
