/*
 * Supplies a TripLogRepository to the Dagger graph. Each get call takes a Context from the
 * provider and passes it to the companion's provideTripLogRepository, so the module method runs
 * again on every call. The static create and provideTripLogRepository methods let the graph build
 * the factory, or run the provision without one.
 */
package com.pelraria.hybriddash.core.di;

import android.content.Context;

import com.pelraria.hybriddash.logging.TripLogRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_Companion_ProvideTripLogRepositoryFactory implements Factory<TripLogRepository> {
  private final Provider<Context> contextProvider;

  private CoreModule_Companion_ProvideTripLogRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TripLogRepository get() {
    return provideTripLogRepository(contextProvider.get());
  }

  public static CoreModule_Companion_ProvideTripLogRepositoryFactory create(
      Provider<Context> contextProvider) {
    return new CoreModule_Companion_ProvideTripLogRepositoryFactory(contextProvider);
  }

  public static TripLogRepository provideTripLogRepository(Context context) {
    // Throws if the module method returns null, so a null repository never reaches an injection
    // site.
    return Preconditions.checkNotNullFromProvides(CoreModule.Companion.provideTripLogRepository(context));
  }
}
