/*
 * Dagger factory for DoorLockPaywallViewModel that holds providers for the trial manager and the
 * checkout. get asks both providers, trial manager first, and passes the results to newInstance,
 * which invokes the view model constructor.
 */
package com.pelraria.hybriddash.comfort;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockPaywallViewModel_Factory implements Factory<DoorLockPaywallViewModel> {
  private final Provider<DoorLockTrialManager> trialManagerProvider;

  private final Provider<DoorLockCheckout> checkoutProvider;

  private DoorLockPaywallViewModel_Factory(Provider<DoorLockTrialManager> trialManagerProvider,
      Provider<DoorLockCheckout> checkoutProvider) {
    this.trialManagerProvider = trialManagerProvider;
    this.checkoutProvider = checkoutProvider;
  }

  @Override
  public DoorLockPaywallViewModel get() {
    // Each call builds a new view model. The providers are called in argument order, so if the
    // trial manager provider throws, the checkout provider is never reached and the constructor
    // never runs.
    return newInstance(trialManagerProvider.get(), checkoutProvider.get());
  }

  public static DoorLockPaywallViewModel_Factory create(
      Provider<DoorLockTrialManager> trialManagerProvider,
      Provider<DoorLockCheckout> checkoutProvider) {
    return new DoorLockPaywallViewModel_Factory(trialManagerProvider, checkoutProvider);
  }

  // Builds the view model directly from dependencies the caller has already resolved.
  public static DoorLockPaywallViewModel newInstance(DoorLockTrialManager trialManager,
      DoorLockCheckout checkout) {
    return new DoorLockPaywallViewModel(trialManager, checkout);
  }
}
