/*
 * Fills the repository field of an ObdForegroundService. injectMembers takes a VehicleRepository
 * from the provider and writes it through the static injectRepository, which the graph can also
 * call directly. The provider is read at each injection, not when the injector is built.
 */
package com.pelraria.hybriddash.core.service;

import com.pelraria.hybriddash.core.VehicleRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ObdForegroundService_MembersInjector implements MembersInjector<ObdForegroundService> {
  private final Provider<VehicleRepository> repositoryProvider;

  private ObdForegroundService_MembersInjector(Provider<VehicleRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(ObdForegroundService instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static MembersInjector<ObdForegroundService> create(
      Provider<VehicleRepository> repositoryProvider) {
    return new ObdForegroundService_MembersInjector(repositoryProvider);
  }

  public static void injectRepository(ObdForegroundService instance,
      VehicleRepository repository) {
    // This is a direct field write, so the service's repository field can't be private, and it is
    // set after the service is constructed.
    instance.repository = repository;
  }
}
