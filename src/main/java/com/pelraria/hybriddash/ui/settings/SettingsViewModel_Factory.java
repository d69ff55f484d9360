/*
 * Builds SettingsViewModel instances for Dagger's dependency graph. It stores one Provider per
 * constructor dependency, all handed in once through create, and resolves them only when get is
 * called. Each call to get therefore asks all twelve providers for a value and constructs a fresh
 * view model from them. newInstance holds the actual constructor call, so callers that already
 * have the dependencies can skip the providers.
 */
package com.pelraria.hybriddash.ui.settings;

import android.content.Context;

import com.pelraria.hybriddash.comfort.DoorLockCheckout;
import com.pelraria.hybriddash.comfort.DoorLockTrialManager;
import com.pelraria.hybriddash.core.CarScreenPreferences;
import com.pelraria.hybriddash.core.DisplayPreferences;
import com.pelraria.hybriddash.core.PidDefinitionsHolder;
import com.pelraria.hybriddash.core.TransportPreferences;
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences;
import com.pelraria.hybriddash.core.VehicleRepository;
import com.pelraria.hybriddash.core.comfort.DoorLockController;
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences;
import com.pelraria.hybriddash.logging.TripLogRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Providers are kept rather than their values, so nothing is resolved while the factory is
   * built; the context and every other dependency are fetched anew on each get.
   */
  private final Provider<Context> contextProvider;

  private final Provider<TransportPreferences> preferencesProvider;

  private final Provider<VehicleRepository> repositoryProvider;

  private final Provider<PidDefinitionsHolder> pidDefinitionsProvider;

  private final Provider<TripLogRepository> tripLogRepositoryProvider;

  private final Provider<DisplayPreferences> displayPreferencesProvider;

  private final Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider;

  private final Provider<DoorLockPreferences> doorLockPreferencesProvider;

  private final Provider<DoorLockController> doorLockControllerProvider;

  private final Provider<DoorLockTrialManager> doorLockTrialManagerProvider;

  private final Provider<DoorLockCheckout> doorLockCheckoutProvider;

  private final Provider<CarScreenPreferences> carScreenPreferencesProvider;

  /**
   * Private so that instances come only from create; it only stores the providers and calls none
   * of them, so a provider that fails shows up on get, not here.
   */
  private SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<TransportPreferences> preferencesProvider,
      Provider<VehicleRepository> repositoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsProvider,
      Provider<TripLogRepository> tripLogRepositoryProvider,
      Provider<DisplayPreferences> displayPreferencesProvider,
      Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider,
      Provider<DoorLockPreferences> doorLockPreferencesProvider,
      Provider<DoorLockController> doorLockControllerProvider,
      Provider<DoorLockTrialManager> doorLockTrialManagerProvider,
      Provider<DoorLockCheckout> doorLockCheckoutProvider,
      Provider<CarScreenPreferences> carScreenPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.repositoryProvider = repositoryProvider;
    this.pidDefinitionsProvider = pidDefinitionsProvider;
    this.tripLogRepositoryProvider = tripLogRepositoryProvider;
    this.displayPreferencesProvider = displayPreferencesProvider;
    this.vehicleBackgroundPreferencesProvider = vehicleBackgroundPreferencesProvider;
    this.doorLockPreferencesProvider = doorLockPreferencesProvider;
    this.doorLockControllerProvider = doorLockControllerProvider;
    this.doorLockTrialManagerProvider = doorLockTrialManagerProvider;
    this.doorLockCheckoutProvider = doorLockCheckoutProvider;
    this.carScreenPreferencesProvider = carScreenPreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Java evaluates arguments left to right, so the providers are queried in
    // constructor-parameter order, context first and car screen preferences last; if one throws,
    // the later ones are not called and no view model is built. Each call returns a new
    // SettingsViewModel object, though the dependencies inside it may be shared if their providers
    // hand back the same instance.
    return newInstance(contextProvider.get(), preferencesProvider.get(), repositoryProvider.get(), pidDefinitionsProvider.get(), tripLogRepositoryProvider.get(), displayPreferencesProvider.get(), vehicleBackgroundPreferencesProvider.get(), doorLockPreferencesProvider.get(), doorLockControllerProvider.get(), doorLockTrialManagerProvider.get(), doorLockCheckoutProvider.get(), carScreenPreferencesProvider.get());
  }

  /**
   * Parameter order mirrors the SettingsViewModel constructor; because all twelve providers have
   * distinct types, a misplaced argument fails to compile rather than silently swapping
   * dependencies.
   */
  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<TransportPreferences> preferencesProvider,
      Provider<VehicleRepository> repositoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsProvider,
      Provider<TripLogRepository> tripLogRepositoryProvider,
      Provider<DisplayPreferences> displayPreferencesProvider,
      Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider,
      Provider<DoorLockPreferences> doorLockPreferencesProvider,
      Provider<DoorLockController> doorLockControllerProvider,
      Provider<DoorLockTrialManager> doorLockTrialManagerProvider,
      Provider<DoorLockCheckout> doorLockCheckoutProvider,
      Provider<CarScreenPreferences> carScreenPreferencesProvider) {
    return new SettingsViewModel_Factory(contextProvider, preferencesProvider, repositoryProvider, pidDefinitionsProvider, tripLogRepositoryProvider, displayPreferencesProvider, vehicleBackgroundPreferencesProvider, doorLockPreferencesProvider, doorLockControllerProvider, doorLockTrialManagerProvider, doorLockCheckoutProvider, carScreenPreferencesProvider);
  }

  /**
   * Builds directly from already-resolved values, so it works without any providers; get routes
   * through here, so both paths construct the view model the same way. Arguments, including nulls,
   * go straight to the constructor with no check here.
   */
  public static SettingsViewModel newInstance(Context context, TransportPreferences preferences,
      VehicleRepository repository, PidDefinitionsHolder pidDefinitions,
      TripLogRepository tripLogRepository, DisplayPreferences displayPreferences,
      VehicleBackgroundPreferences vehicleBackgroundPreferences,
      DoorLockPreferences doorLockPreferences, DoorLockController doorLockController,
      DoorLockTrialManager doorLockTrialManager, DoorLockCheckout doorLockCheckout,
      CarScreenPreferences carScreenPreferences) {
    return new SettingsViewModel(context, preferences, repository, pidDefinitions, tripLogRepository, displayPreferences, vehicleBackgroundPreferences, doorLockPreferences, doorLockController, doorLockTrialManager, doorLockCheckout, carScreenPreferences);
  }
}
