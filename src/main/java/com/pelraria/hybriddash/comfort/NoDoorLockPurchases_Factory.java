/*
 * Dagger factory for NoDoorLockPurchases, which takes no dependencies. create returns one shared
 * factory from InstanceHolder, while get still builds a new NoDoorLockPurchases each time.
 */
package com.pelraria.hybriddash.comfort;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NoDoorLockPurchases_Factory implements Factory<NoDoorLockPurchases> {
  @Override
  public NoDoorLockPurchases get() {
    return newInstance();
  }

  public static NoDoorLockPurchases_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NoDoorLockPurchases newInstance() {
    return new NoDoorLockPurchases();
  }

  // The holder class delays creating the shared factory until create first touches it.
  private static final class InstanceHolder {
    static final NoDoorLockPurchases_Factory INSTANCE = new NoDoorLockPurchases_Factory();
  }
}
