/*
 * Dagger factory turning a Context into DoorLockPreferences: create stores the provider, and each
 * get reads it and delegates to newInstance, which calls the constructor.
 */
package com.pelraria.hybriddash.core.comfort;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockPreferences_Factory implements Factory<DoorLockPreferences> {
  private final Provider<Context> contextProvider;

  private DoorLockPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  // Returns a new instance on every call, and this factory keeps no reference to what it built.
  @Override
  public DoorLockPreferences get() {
    return newInstance(contextProvider.get());
  }

  public static DoorLockPreferences_Factory create(Provider<Context> contextProvider) {
    return new DoorLockPreferences_Factory(contextProvider);
  }

  public static DoorLockPreferences newInstance(Context context) {
    return new DoorLockPreferences(context);
  }
}
