/*
 * Dagger factory that builds PidDefinitionsHolder from an Android Context. get fetches the Context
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
public final class PidDefinitionsHolder_Factory implements Factory<PidDefinitionsHolder> {
  private final Provider<Context> contextProvider;

  private PidDefinitionsHolder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PidDefinitionsHolder get() {
    // Every call resolves the Context again and creates a separate PidDefinitionsHolder.
    return newInstance(contextProvider.get());
  }

  public static PidDefinitionsHolder_Factory create(Provider<Context> contextProvider) {
    return new PidDefinitionsHolder_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static PidDefinitionsHolder newInstance(Context context) {
    return new PidDefinitionsHolder(context);
  }
}
