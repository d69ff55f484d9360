/*
 * Holds a string key naming LicenseViewModel beside a field of that type, which ties the two
 * together.
 */
package com.pelraria.hybriddash.ui.license;

public final class LicenseViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.license.LicenseViewModel";

  static LicenseViewModel keepFieldType;
}
