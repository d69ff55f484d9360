/*
 * Builds a CalibrationViewModel from ConsumptionPreferences and a PersistentFuelTotalizer. get
 * reads both providers on each call and hands the values to newInstance, which calls the
 * constructor. create wraps the two providers, and newInstance can be called directly when the
 * values are already at hand. No instance is cached, so two get calls produce two view models.
 */
package com.pelraria.hybriddash.ui.calibration;

import com.pelraria.hybriddash.core.ConsumptionPreferences;
import com.pelraria.hybriddash.core.PersistentFuelTotalizer;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CalibrationViewModel_Factory implements Factory<CalibrationViewModel> {
  private final Provider<ConsumptionPreferences> consumptionPreferencesProvider;

  private final Provider<PersistentFuelTotalizer> totalizerProvider;

  private CalibrationViewModel_Factory(
      Provider<ConsumptionPreferences> consumptionPreferencesProvider,
      Provider<PersistentFuelTotalizer> totalizerProvider) {
    this.consumptionPreferencesProvider = consumptionPreferencesProvider;
    this.totalizerProvider = totalizerProvider;
  }

  @Override
  public CalibrationViewModel get() {
    // Consumption preferences are read before the totalizer, matching the constructor's parameter
    // order.
    return newInstance(consumptionPreferencesProvider.get(), totalizerProvider.get());
  }

  public static CalibrationViewModel_Factory create(
      Provider<ConsumptionPreferences> consumptionPreferencesProvider,
      Provider<PersistentFuelTotalizer> totalizerProvider) {
    return new CalibrationViewModel_Factory(consumptionPreferencesProvider, totalizerProvider);
  }

  public static CalibrationViewModel newInstance(ConsumptionPreferences consumptionPreferences,
      PersistentFuelTotalizer totalizer) {
    return new CalibrationViewModel(consumptionPreferences, totalizer);
  }
}
