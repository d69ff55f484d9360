/*
 * Class name string keying the binds map entry; keepFieldType references the class by type.
 */
package com.pelraria.hybriddash.ui.calibration;

@SuppressWarnings("rawtypes")
public final class CalibrationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.calibration.CalibrationViewModel";

  static CalibrationViewModel keepFieldType = null;
}
