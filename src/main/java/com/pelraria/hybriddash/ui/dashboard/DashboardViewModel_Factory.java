/*
 * Assembles a DashboardViewModel from six dependencies: the vehicle repository, the transport,
 * display and vehicle background preferences, the door lock trial manager and the door lock
 * checkout. create stores one provider per dependency. get reads each provider once per call and
 * passes the values to newInstance in constructor order, and newInstance calls the constructor.
 * Nothing is cached, so every get produces a new view model.
 */
package com.pelraria.hybriddash.ui.dashboard;

import com.pelraria.hybriddash.comfort.DoorLockCheckout;
import com.pelraria.hybriddash.comfort.DoorLockTrialManager;
import com.pelraria.hybriddash.core.DisplayPreferences;
import com.pelraria.hybriddash.core.TransportPreferences;
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences;
import com.pelraria.hybriddash.core.VehicleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  // Each field holds a provider, not a value, so dependencies are resolved only when get runs, not
  // when the factory is created.
  private final Provider<VehicleRepository> repositoryProvider;

  private final Provider<TransportPreferences> transportPreferencesProvider;

  private final Provider<DisplayPreferences> displayPreferencesProvider;

  private final Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider;

  private final Provider<DoorLockTrialManager> trialManagerProvider;

  private final Provider<DoorLockCheckout> checkoutProvider;

  // Private, so instances of this factory come only from create.
  private DashboardViewModel_Factory(Provider<VehicleRepository> repositoryProvider,
      Provider<TransportPreferences> transportPreferencesProvider,
      Provider<DisplayPreferences> displayPreferencesProvider,
      Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider,
      Provider<DoorLockTrialManager> trialManagerProvider,
      Provider<DoorLockCheckout> checkoutProvider) {
    this.repositoryProvider = repositoryProvider;
    this.transportPreferencesProvider = transportPreferencesProvider;
    this.displayPreferencesProvider = displayPreferencesProvider;
    this.vehicleBackgroundPreferencesProvider = vehicleBackgroundPreferencesProvider;
    this.trialManagerProvider = trialManagerProvider;
    this.checkoutProvider = checkoutProvider;
  }

  @Override
  public DashboardViewModel get() {
    // Providers are read left to right. If one throws, the later ones are not read and no view
    // model is built.
    return newInstance(repositoryProvider.get(), transportPreferencesProvider.get(), displayPreferencesProvider.get(), vehicleBackgroundPreferencesProvider.get(), trialManagerProvider.get(), checkoutProvider.get());
  }

  public static DashboardViewModel_Factory create(Provider<VehicleRepository> repositoryProvider,
      Provider<TransportPreferences> transportPreferencesProvider,
      Provider<DisplayPreferences> displayPreferencesProvider,
      Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider,
      Provider<DoorLockTrialManager> trialManagerProvider,
      Provider<DoorLockCheckout> checkoutProvider) {
    return new DashboardViewModel_Factory(repositoryProvider, transportPreferencesProvider, displayPreferencesProvider, vehicleBackgroundPreferencesProvider, trialManagerProvider, checkoutProvider);
  }

  // Direct entry for callers that already hold all six values. They are passed to the constructor
  // unchanged, with no null check.
  public static DashboardViewModel newInstance(VehicleRepository repository,
      TransportPreferences transportPreferences, DisplayPreferences displayPreferences,
      VehicleBackgroundPreferences vehicleBackgroundPreferences, DoorLockTrialManager trialManager,
      DoorLockCheckout checkout) {
    return new DashboardViewModel(repository, transportPreferences, displayPreferences, vehicleBackgroundPreferences, trialManager, checkout);
  }
}
