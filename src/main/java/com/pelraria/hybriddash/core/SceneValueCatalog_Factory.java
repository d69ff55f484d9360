/*
 * Supplies SceneValueCatalog objects to Dagger: create wraps a Context provider, and each get call
 * fetches a Context from it and hands it to newInstance, which runs the constructor.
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
public final class SceneValueCatalog_Factory implements Factory<SceneValueCatalog> {
  private final Provider<Context> contextProvider;

  private SceneValueCatalog_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SceneValueCatalog get() {
    // Nothing is cached, so every call yields a fresh catalog built from the Context the provider
    // returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static SceneValueCatalog_Factory create(Provider<Context> contextProvider) {
    return new SceneValueCatalog_Factory(contextProvider);
  }

  public static SceneValueCatalog newInstance(Context context) {
    return new SceneValueCatalog(context);
  }
}
