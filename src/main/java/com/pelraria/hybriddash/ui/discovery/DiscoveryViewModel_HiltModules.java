/*
 * Registers DiscoveryViewModel with Hilt under its class key in two ways: BindsModule maps that
 * key to the view model instance as a ViewModel, and KeyModule adds the same key to a key set.
 */
package com.pelraria.hybriddash.ui.discovery;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DiscoveryViewModel_HiltModules {
  private DiscoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DiscoveryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DiscoveryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiscoveryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key is used; the value is a fixed true.
      return true;
    }
  }
}
