/*
 * Adds GuidedDiscoveryViewModel to Hilt's maps under its class key in two ways: BindsModule binds
 * the instance as a ViewModel, and KeyModule adds the same key to the key set.
 */
package com.pelraria.hybriddash.ui.discovery;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GuidedDiscoveryViewModel_HiltModules {
  private GuidedDiscoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GuidedDiscoveryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(GuidedDiscoveryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GuidedDiscoveryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The set is read by key alone, so the value is always true.
      return true;
    }
  }
}
