/*
 * Dagger factory for DoorLockTrialPreferences, which needs only an Android Context. get takes the
 * current Context from its provider and passes it to newInstance.
 */
package com.pelraria.hybriddash.comfort;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockTrialPreferences_Factory implements Factory<DoorLockTrialPreferences> {
  private final Provider<Context> contextProvider;

  private DoorLockTrialPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DoorLockTrialPreferences get() {
    // The Context is looked up on every call, and each call builds a separate preferences object.
    return newInstance(contextProvider.get());
  }

  public static DoorLockTrialPreferences_Factory create(Provider<Context> contextProvider) {
    return new DoorLockTrialPreferences_Factory(contextProvider);
  }

  // Static path for callers that already hold a Context.
  public static DoorLockTrialPreferences newInstance(Context context) {
    return new DoorLockTrialPreferences(context);
  }
}
