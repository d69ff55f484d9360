/*
 * Class name string keying the key-set entry; keepFieldType references the view model class by
 * type.
 */
package com.pelraria.hybriddash.ui.calibration;

@SuppressWarnings("rawtypes")
public final class CalibrationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.pelraria.hybriddash.ui.calibration.CalibrationViewModel";

  static CalibrationViewModel keepFieldType = null;
}
