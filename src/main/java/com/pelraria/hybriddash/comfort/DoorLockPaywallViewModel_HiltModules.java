/*
 * Holds two Dagger modules that register DoorLockPaywallViewModel with Hilt's view-model maps
 * under the same lazy class key. KeyModule adds the key to the key set, and BindsModule maps that
 * key to the view model itself, typed as ViewModel.
 */
package com.pelraria.hybriddash.comfort;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DoorLockPaywallViewModel_HiltModules {
  private DoorLockPaywallViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DoorLockPaywallViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DoorLockPaywallViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DoorLockPaywallViewModel vm);
  }
}
