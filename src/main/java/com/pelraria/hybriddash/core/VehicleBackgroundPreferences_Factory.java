/*
 * Dagger factory for VehicleBackgroundPreferences: the Context provider passed to create is read
 * only when get runs, and newInstance builds the object from that Context.
 */
package com.pelraria.hybriddash.core;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VehicleBackgroundPreferences_Factory implements Factory<VehicleBackgroundPreferences> {
  private final Provider<Context> contextProvider;

  private VehicleBackgroundPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VehicleBackgroundPreferences get() {
    return newInstance(contextProvider.get());
  }

  public static VehicleBackgroundPreferences_Factory create(Provider<Context> contextProvider) {
    return new VehicleBackgroundPreferences_Factory(contextProvider);
  }

  // Static, so code that already has a Context can build the object without a provider; each call
  // constructs a new one.
  public static VehicleBackgroundPreferences newInstance(Context context) {
    return new VehicleBackgroundPreferences(context);
  }
}
