/*
 * Class name string keying the binds map entry; keepFieldType references the class.
 */
package com.pelraria.hybriddash.ui.dashboard;

@SuppressWarnings("rawtypes")
public final class DashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.dashboard.DashboardViewModel";

  static DashboardViewModel keepFieldType = null;
}
