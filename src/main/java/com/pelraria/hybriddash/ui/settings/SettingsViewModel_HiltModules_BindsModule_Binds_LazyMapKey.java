/*
 * Holds the class-name string used as SettingsViewModel's map key; the typed field keeps the class
 * referenced.
 */
package com.pelraria.hybriddash.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.settings.SettingsViewModel";

  @SuppressWarnings("unused")
  static SettingsViewModel keepFieldType;
}
