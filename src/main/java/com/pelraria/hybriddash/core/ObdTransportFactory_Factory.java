/*
 * Dagger factory for ObdTransportFactory, which needs an Android Context and TransportPreferences.
 * get resolves the Context first and the preferences second, then passes both to newInstance,
 * which calls the constructor.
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
public final class ObdTransportFactory_Factory implements Factory<ObdTransportFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<TransportPreferences> preferencesProvider;

  private ObdTransportFactory_Factory(Provider<Context> contextProvider,
      Provider<TransportPreferences> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ObdTransportFactory get() {
    // Each call resolves both providers and constructs a separate ObdTransportFactory. Nothing is
    // reused between calls.
    return newInstance(contextProvider.get(), preferencesProvider.get());
  }

  public static ObdTransportFactory_Factory create(Provider<Context> contextProvider,
      Provider<TransportPreferences> preferencesProvider) {
    return new ObdTransportFactory_Factory(contextProvider, preferencesProvider);
  }

  // Static path for callers that already hold both values, passed in Context-then-preferences
  // order.
  public static ObdTransportFactory newInstance(Context context,
      TransportPreferences preferences) {
    return new ObdTransportFactory(context, preferences);
  }
}
