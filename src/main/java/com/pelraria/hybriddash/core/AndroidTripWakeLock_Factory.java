/*
 * Dagger factory for AndroidTripWakeLock, built from an Android Context provider. get reads the
 * Context and hands it to newInstance, which calls the constructor.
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
public final class AndroidTripWakeLock_Factory implements Factory<AndroidTripWakeLock> {
  private final Provider<Context> contextProvider;

  private AndroidTripWakeLock_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidTripWakeLock get() {
    // Each get constructs a separate AndroidTripWakeLock around the Context supplied at that
    // moment.
    return newInstance(contextProvider.get());
  }

  public static AndroidTripWakeLock_Factory create(Provider<Context> contextProvider) {
    return new AndroidTripWakeLock_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static AndroidTripWakeLock newInstance(Context context) {
    return new AndroidTripWakeLock(context);
  }
}
