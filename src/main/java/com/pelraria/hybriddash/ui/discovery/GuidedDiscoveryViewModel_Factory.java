/*
 * Builds GuidedDiscoveryViewModel objects for Dagger from a repository provider and a PID
 * definitions provider. create() stores the providers, and each get() reads both and passes the
 * values to newInstance. newInstance calls the constructor, so every get() returns a new view
 * model.
 */
package com.pelraria.hybriddash.ui.discovery;

import com.pelraria.hybriddash.core.PidDefinitionsHolder;
import com.pelraria.hybriddash.core.VehicleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GuidedDiscoveryViewModel_Factory implements Factory<GuidedDiscoveryViewModel> {
  private final Provider<VehicleRepository> repositoryProvider;

  private final Provider<PidDefinitionsHolder> pidDefinitionsProvider;

  /**
   * Private, so callers go through create(); no provider is read here.
   */
  private GuidedDiscoveryViewModel_Factory(Provider<VehicleRepository> repositoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.pidDefinitionsProvider = pidDefinitionsProvider;
  }

  @Override
  public GuidedDiscoveryViewModel get() {
    // The repository comes first, then the PID definitions, matching the constructor.
    return newInstance(repositoryProvider.get(), pidDefinitionsProvider.get());
  }

  public static GuidedDiscoveryViewModel_Factory create(
      Provider<VehicleRepository> repositoryProvider,
      Provider<PidDefinitionsHolder> pidDefinitionsProvider) {
    return new GuidedDiscoveryViewModel_Factory(repositoryProvider, pidDefinitionsProvider);
  }

  public static GuidedDiscoveryViewModel newInstance(VehicleRepository repository,
      PidDefinitionsHolder pidDefinitions) {
    return new GuidedDiscoveryViewModel(repository, pidDefinitions);
  }
}
