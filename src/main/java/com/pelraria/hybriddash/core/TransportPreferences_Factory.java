/*
 * Builds TransportPreferences for Dagger and resolves its Context lazily: create stores the
 * provider, and get fetches a Context and passes it through newInstance to the constructor.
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
public final class TransportPreferences_Factory implements Factory<TransportPreferences> {
  private final Provider<Context> contextProvider;

  private TransportPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TransportPreferences get() {
    return newInstance(contextProvider.get());
  }

  // The constructor is private, so this static method is the only way to obtain the factory.
  public static TransportPreferences_Factory create(Provider<Context> contextProvider) {
    return new TransportPreferences_Factory(contextProvider);
  }

  public static TransportPreferences newInstance(Context context) {
    return new TransportPreferences(context);
  }
}
