/*
 * Dagger factory that makes a DoorLockCheckout from a DoorLockPurchases provider. get reads the
 * provider and passes its value to newInstance, which calls the constructor.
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
public final class DoorLockCheckout_Factory implements Factory<DoorLockCheckout> {
  private final Provider<DoorLockPurchases> purchasesProvider;

  private DoorLockCheckout_Factory(Provider<DoorLockPurchases> purchasesProvider) {
    this.purchasesProvider = purchasesProvider;
  }

  @Override
  public DoorLockCheckout get() {
    // The purchases value is fetched on each get, so each call builds a new checkout around
    // whatever the provider returns at that moment.
    return newInstance(purchasesProvider.get());
  }

  public static DoorLockCheckout_Factory create(Provider<DoorLockPurchases> purchasesProvider) {
    return new DoorLockCheckout_Factory(purchasesProvider);
  }

  public static DoorLockCheckout newInstance(DoorLockPurchases purchases) {
    return new DoorLockCheckout(purchases);
  }
}
