/*
 * Key holder for KeyModule's entry, carrying the same class-name string as the binds-side key so
 * both map contributions match.
 */
package com.pelraria.hybriddash.ui.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.settings.SettingsViewModel";

  @SuppressWarnings("unused")
  static SettingsViewModel keepFieldType;
}
