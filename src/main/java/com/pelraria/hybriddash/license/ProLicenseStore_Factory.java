/*
 * Builds a new ProLicenseStore from a Context on each get call. This class keeps no instance, so
 * two calls yield two stores.
 */
package com.pelraria.hybriddash.license;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternalInJava"
})
public final class ProLicenseStore_Factory implements Factory<ProLicenseStore> {
  private final Provider<Context> contextProvider;

  private ProLicenseStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProLicenseStore get() {
    return newInstance(contextProvider.get());
  }

  public static ProLicenseStore_Factory create(Provider<Context> contextProvider) {
    return new ProLicenseStore_Factory(contextProvider);
  }

  public static ProLicenseStore newInstance(Context context) {
    // Plain constructor call with no null check, unlike the module-provided bindings.
    return new ProLicenseStore(context);
  }
}
