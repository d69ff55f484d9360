/*
 * Builds DoorLockAccessCoordinator instances for Dagger from four providers: the door-lock
 * controller, the trial manager, the vehicle repository and the purchases source. create only
 * stores the providers. get pulls one value from each at call time and hands them to newInstance,
 * which calls the constructor in that fixed argument order.
 */
package com.pelraria.hybriddash.comfort;

import com.pelraria.hybriddash.core.VehicleRepository;
import com.pelraria.hybriddash.core.comfort.DoorLockController;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockAccessCoordinator_Factory implements Factory<DoorLockAccessCoordinator> {
  private final Provider<DoorLockController> doorLockControllerProvider;

  private final Provider<DoorLockTrialManager> trialManagerProvider;

  private final Provider<VehicleRepository> repositoryProvider;

  private final Provider<DoorLockPurchases> purchasesProvider;

  private DoorLockAccessCoordinator_Factory(
      Provider<DoorLockController> doorLockControllerProvider,
      Provider<DoorLockTrialManager> trialManagerProvider,
      Provider<VehicleRepository> repositoryProvider,
      Provider<DoorLockPurchases> purchasesProvider) {
    this.doorLockControllerProvider = doorLockControllerProvider;
    this.trialManagerProvider = trialManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.purchasesProvider = purchasesProvider;
  }

  @Override
  public DoorLockAccessCoordinator get() {
    // Each provider is asked again on every get, so whether coordinators share dependencies
    // depends on how those providers are scoped. The argument order must match the constructor's
    // parameter order.
    return newInstance(doorLockControllerProvider.get(), trialManagerProvider.get(), repositoryProvider.get(), purchasesProvider.get());
  }

  public static DoorLockAccessCoordinator_Factory create(
      Provider<DoorLockController> doorLockControllerProvider,
      Provider<DoorLockTrialManager> trialManagerProvider,
      Provider<VehicleRepository> repositoryProvider,
      Provider<DoorLockPurchases> purchasesProvider) {
    return new DoorLockAccessCoordinator_Factory(doorLockControllerProvider, trialManagerProvider, repositoryProvider, purchasesProvider);
  }

  // Static entry for callers that already hold all four dependencies and need no provider lookups.
  public static DoorLockAccessCoordinator newInstance(DoorLockController doorLockController,
      DoorLockTrialManager trialManager, VehicleRepository repository,
      DoorLockPurchases purchases) {
    return new DoorLockAccessCoordinator(doorLockController, trialManager, repository, purchases);
  }
}
