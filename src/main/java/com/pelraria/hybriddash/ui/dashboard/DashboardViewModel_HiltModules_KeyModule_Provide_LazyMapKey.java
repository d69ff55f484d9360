/*
 * Class name string keying the key-set entry; keepFieldType references the class.
 */
package com.pelraria.hybriddash.ui.dashboard;

@SuppressWarnings("rawtypes")
public final class DashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.dashboard.DashboardViewModel";

  static DashboardViewModel keepFieldType = null;
}
