/*
 * Holds the key name and type field for KeyModule's entry, matching the BindsModule holder.
 */
package com.pelraria.hybriddash.ui.license;

public final class LicenseViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.license.LicenseViewModel";

  static LicenseViewModel keepFieldType;
}
