/*
 * Dagger factory that builds DisplayPreferences from an Android Context. get fetches the Context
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
public final class DisplayPreferences_Factory implements Factory<DisplayPreferences> {
  private final Provider<Context> contextProvider;

  private DisplayPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DisplayPreferences get() {
    // Each call resolves the Context again and constructs a separate DisplayPreferences.
    return newInstance(contextProvider.get());
  }

  public static DisplayPreferences_Factory create(Provider<Context> contextProvider) {
    return new DisplayPreferences_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static DisplayPreferences newInstance(Context context) {
    return new DisplayPreferences(context);
  }
}
