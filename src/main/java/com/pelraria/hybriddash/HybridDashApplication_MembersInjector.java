/*
 * Fills three fields of HybridDashApplication from Dagger providers. create stores one provider
 * per dependency. injectMembers takes a value from each, in the order vehicle repository,
 * transport preferences, then door-lock coordinator, and writes it through the matching static
 * setter. The setters assign the fields directly, so those fields must be visible to this package,
 * and they are set only after the application object exists.
 */
package com.pelraria.hybriddash;

import com.pelraria.hybriddash.comfort.DoorLockAccessCoordinator;
import com.pelraria.hybriddash.core.TransportPreferences;
import com.pelraria.hybriddash.core.VehicleRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HybridDashApplication_MembersInjector implements MembersInjector<HybridDashApplication> {
  private final Provider<VehicleRepository> vehicleRepositoryProvider;

  private final Provider<TransportPreferences> transportPreferencesProvider;

  private final Provider<DoorLockAccessCoordinator> doorLockAccessCoordinatorProvider;

  // Private, so instances come only from create.
  private HybridDashApplication_MembersInjector(
      Provider<VehicleRepository> vehicleRepositoryProvider,
      Provider<TransportPreferences> transportPreferencesProvider,
      Provider<DoorLockAccessCoordinator> doorLockAccessCoordinatorProvider) {
    this.vehicleRepositoryProvider = vehicleRepositoryProvider;
    this.transportPreferencesProvider = transportPreferencesProvider;
    this.doorLockAccessCoordinatorProvider = doorLockAccessCoordinatorProvider;
  }

  // Every call invokes get() on each provider again; whether that yields a new object depends on
  // how each binding is scoped.
  @Override
  public void injectMembers(HybridDashApplication instance) {
    injectVehicleRepository(instance, vehicleRepositoryProvider.get());
    injectTransportPreferences(instance, transportPreferencesProvider.get());
    injectDoorLockAccessCoordinator(instance, doorLockAccessCoordinatorProvider.get());
  }

  public static MembersInjector<HybridDashApplication> create(
      Provider<VehicleRepository> vehicleRepositoryProvider,
      Provider<TransportPreferences> transportPreferencesProvider,
      Provider<DoorLockAccessCoordinator> doorLockAccessCoordinatorProvider) {
    return new HybridDashApplication_MembersInjector(vehicleRepositoryProvider, transportPreferencesProvider, doorLockAccessCoordinatorProvider);
  }

  // Static, so a component can inject without creating this class; whatever value is passed, null
  // included, is stored as is.
  public static void injectVehicleRepository(HybridDashApplication instance,
      VehicleRepository vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }

  public static void injectTransportPreferences(HybridDashApplication instance,
      TransportPreferences transportPreferences) {
    instance.transportPreferences = transportPreferences;
  }

  public static void injectDoorLockAccessCoordinator(HybridDashApplication instance,
      DoorLockAccessCoordinator doorLockAccessCoordinator) {
    instance.doorLockAccessCoordinator = doorLockAccessCoordinator;
  }
}
