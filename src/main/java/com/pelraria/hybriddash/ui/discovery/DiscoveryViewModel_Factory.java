/*
 * Builds DiscoveryViewModel objects for Dagger. create() wraps three providers, and each get()
 * reads one value from each provider and passes them to newInstance, which calls the constructor,
 * so every get() returns a new view model. The providers are read only inside get(), so nothing is
 * resolved until a view model is requested.
 */
package com.pelraria.hybriddash.ui.discovery;

import android.content.Context;

import com.pelraria.hybriddash.core.PidDefinitionsHolder;
import com.pelraria.hybriddash.core.VehicleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DiscoveryViewModel_Factory implements Factory<DiscoveryViewModel> {
  private final Provider<VehicleRepository> repositoryProvider;

  private final Provider<PidDefinitionsHolder> pidDefinitionsProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private, so instances come only through create(); the providers are stored here without being
   * called.
   */
  private DiscoveryViewModel_Factory(Provider<VehicleRepository> repositoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.pidDefinitionsProvider = pidDefinitionsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DiscoveryViewModel get() {
    // The argument order must match the constructor: repository, then PID definitions, then
    // context.
    return newInstance(repositoryProvider.get(), pidDefinitionsProvider.get(), contextProvider.get());
  }

  public static DiscoveryViewModel_Factory create(Provider<VehicleRepository> repositoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsProvider, Provider<Context> contextProvider) {
    return new DiscoveryViewModel_Factory(repositoryProvider, pidDefinitionsProvider, contextProvider);
  }

  public static DiscoveryViewModel newInstance(VehicleRepository repository,
      PidDefinitionsHolder pidDefinitions, Context context) {
    return new DiscoveryViewModel(repository, pidDefinitions, context);
  }
}
