/*
 * Assembles DefaultVehicleRepository for Dagger from ten providers. They supply the OBD transport
 * factory, the PID definitions, trip logging, consumption and display preferences, the persistent
 * fuel totalizer, background preferences, the door-lock controller, a trip wake lock and an
 * optional pro-license gate. create only stores the providers. get resolves each one in
 * constructor order and passes the values to newInstance, which calls the constructor. Nothing is
 * cached here, so every get builds a new repository.
 */
package com.pelraria.hybriddash.core;

import com.pelraria.hybriddash.core.comfort.DoorLockController;
import com.pelraria.hybriddash.core.license.ProLicenseGate;
import com.pelraria.hybriddash.logging.TripLogRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.util.Optional;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DefaultVehicleRepository_Factory implements Factory<DefaultVehicleRepository> {
  // Like every field here, this is set once in the constructor and never changed afterwards.
  private final Provider<ObdTransportFactory> transportFactoryProvider;

  private final Provider<PidDefinitionsHolder> pidDefinitionsHolderProvider;

  private final Provider<TripLogRepository> tripLogRepositoryProvider;

  private final Provider<ConsumptionPreferences> consumptionPreferencesProvider;

  private final Provider<PersistentFuelTotalizer> persistentFuelTotalizerProvider;

  private final Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider;

  // DoorLockAccessCoordinator_Factory also takes a DoorLockController. Whether both receive the
  // same instance depends on how that provider is scoped.
  private final Provider<DoorLockController> doorLockControllerProvider;

  private final Provider<DisplayPreferences> displayPreferencesProvider;

  private final Provider<TripWakeLock> tripWakeLockProvider;

  // The license gate arrives as a java.util.Optional, so the constructor receives either a gate or
  // an empty Optional and must handle both cases.
  private final Provider<Optional<ProLicenseGate>> licenseGateProvider;

  // The constructor is private, so instances come only from create.
  private DefaultVehicleRepository_Factory(Provider<ObdTransportFactory> transportFactoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsHolderProvider,
      Provider<TripLogRepository> tripLogRepositoryProvider,
      Provider<ConsumptionPreferences> consumptionPreferencesProvider,
      Provider<PersistentFuelTotalizer> persistentFuelTotalizerProvider,
      Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider,
      Provider<DoorLockController> doorLockControllerProvider,
      Provider<DisplayPreferences> displayPreferencesProvider,
      Provider<TripWakeLock> tripWakeLockProvider,
      Provider<Optional<ProLicenseGate>> licenseGateProvider) {
    this.transportFactoryProvider = transportFactoryProvider;
    this.pidDefinitionsHolderProvider = pidDefinitionsHolderProvider;
    this.tripLogRepositoryProvider = tripLogRepositoryProvider;
    this.consumptionPreferencesProvider = consumptionPreferencesProvider;
    this.persistentFuelTotalizerProvider = persistentFuelTotalizerProvider;
    this.vehicleBackgroundPreferencesProvider = vehicleBackgroundPreferencesProvider;
    this.doorLockControllerProvider = doorLockControllerProvider;
    this.displayPreferencesProvider = displayPreferencesProvider;
    this.tripWakeLockProvider = tripWakeLockProvider;
    this.licenseGateProvider = licenseGateProvider;
  }

  @Override
  public DefaultVehicleRepository get() {
    // Providers are called left to right in the constructor's parameter order, once each per get.
    // If any provider throws, construction stops, though the providers before it have already been
    // resolved.
    return newInstance(transportFactoryProvider.get(), pidDefinitionsHolderProvider.get(), tripLogRepositoryProvider.get(), consumptionPreferencesProvider.get(), persistentFuelTotalizerProvider.get(), vehicleBackgroundPreferencesProvider.get(), doorLockControllerProvider.get(), displayPreferencesProvider.get(), tripWakeLockProvider.get(), licenseGateProvider.get());
  }

  // The ten providers must be supplied in this order, which matches both the fields and the
  // constructor's parameters.
  public static DefaultVehicleRepository_Factory create(
      Provider<ObdTransportFactory> transportFactoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsHolderProvider,
      Provider<TripLogRepository> tripLogRepositoryProvider,
      Provider<ConsumptionPreferences> consumptionPreferencesProvider,
      Provider<PersistentFuelTotalizer> persistentFuelTotalizerProvider,
      Provider<VehicleBackgroundPreferences> vehicleBackgroundPreferencesProvider,
      Provider<DoorLockController> doorLockControllerProvider,
      Provider<DisplayPreferences> displayPreferencesProvider,
      Provider<TripWakeLock> tripWakeLockProvider,
      Provider<Optional<ProLicenseGate>> licenseGateProvider) {
    return new DefaultVehicleRepository_Factory(transportFactoryProvider, pidDefinitionsHolderProvider, tripLogRepositoryProvider, consumptionPreferencesProvider, persistentFuelTotalizerProvider, vehicleBackgroundPreferencesProvider, doorLockControllerProvider, displayPreferencesProvider, tripWakeLockProvider, licenseGateProvider);
  }

  // Calls the constructor with dependencies that are already resolved, with no provider lookups.
  // The arguments use the same ten-argument order that get uses.
  public static DefaultVehicleRepository newInstance(ObdTransportFactory transportFactory,
      PidDefinitionsHolder pidDefinitionsHolder, TripLogRepository tripLogRepository,
      ConsumptionPreferences consumptionPreferences,
      PersistentFuelTotalizer persistentFuelTotalizer,
      VehicleBackgroundPreferences vehicleBackgroundPreferences,
      DoorLockController doorLockController, DisplayPreferences displayPreferences,
      TripWakeLock tripWakeLock, Optional<ProLicenseGate> licenseGate) {
    return new DefaultVehicleRepository(transportFactory, pidDefinitionsHolder, tripLogRepository, consumptionPreferences, persistentFuelTotalizer, vehicleBackgroundPreferences, doorLockController, displayPreferences, tripWakeLock, licenseGate);
  }
}
