/*
 * Supplies the Boolean that CalibrationViewModel_HiltModules.KeyModule.provide() returns. get()
 * and the static provide() both delegate to it, and create() always returns one shared instance
 * held in a lazily loaded holder class.
 */
package com.pelraria.hybriddash.ui.calibration;

import dagger.internal.Factory;

public final class CalibrationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CalibrationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CalibrationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CalibrationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CalibrationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
