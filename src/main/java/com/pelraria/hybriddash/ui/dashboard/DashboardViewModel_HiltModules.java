/*
 * Registers DashboardViewModel with Hilt's view model maps under its class key. KeyModule puts the
 * class into the key set with a constant true value. BindsModule binds the constructed view model
 * as a ViewModel in the matching map, so a lookup by that class resolves to it.
 */
package com.pelraria.hybriddash.ui.dashboard;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DashboardViewModel_HiltModules {
  private DashboardViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DashboardViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DashboardViewModel.class)
    @SuppressWarnings("rawtypes")
    @HiltViewModelMap
    public abstract ViewModel binds(DashboardViewModel vm);
  }
}
