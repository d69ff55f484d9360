/*
 * Dagger factory that builds CarScreenPreferences from an Android Context. get fetches the Context
 * from its provider and passes it to newInstance.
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
public final class CarScreenPreferences_Factory implements Factory<CarScreenPreferences> {
  private final Provider<Context> contextProvider;

  private CarScreenPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CarScreenPreferences get() {
    // Every call creates a new CarScreenPreferences object rather than reusing an earlier one.
    return newInstance(contextProvider.get());
  }

  public static CarScreenPreferences_Factory create(Provider<Context> contextProvider) {
    return new CarScreenPreferences_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static CarScreenPreferences newInstance(Context context) {
    return new CarScreenPreferences(context);
  }
}
