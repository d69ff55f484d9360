/*
 * Dagger factory that builds PersistentFuelTotalizer from an Android Context. get fetches the
 * Context from its provider and passes it to newInstance, which calls the constructor.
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
public final class PersistentFuelTotalizer_Factory implements Factory<PersistentFuelTotalizer> {
  private final Provider<Context> contextProvider;

  private PersistentFuelTotalizer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersistentFuelTotalizer get() {
    // Every call resolves the Context again and creates a separate totalizer object.
    return newInstance(contextProvider.get());
  }

  public static PersistentFuelTotalizer_Factory create(Provider<Context> contextProvider) {
    return new PersistentFuelTotalizer_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static PersistentFuelTotalizer newInstance(Context context) {
    return new PersistentFuelTotalizer(context);
  }
}
