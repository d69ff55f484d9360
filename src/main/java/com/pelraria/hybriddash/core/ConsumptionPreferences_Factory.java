/*
 * Dagger factory that builds ConsumptionPreferences from an Android Context. get fetches the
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
public final class ConsumptionPreferences_Factory implements Factory<ConsumptionPreferences> {
  private final Provider<Context> contextProvider;

  private ConsumptionPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConsumptionPreferences get() {
    // Every call resolves the Context again and creates a separate ConsumptionPreferences.
    return newInstance(contextProvider.get());
  }

  public static ConsumptionPreferences_Factory create(Provider<Context> contextProvider) {
    return new ConsumptionPreferences_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static ConsumptionPreferences newInstance(Context context) {
    return new ConsumptionPreferences(context);
  }
}
