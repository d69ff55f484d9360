/*
 * Puts LicenseViewModel into Hilt's maps under its class key in two ways: BindsModule adds it to
 * the view model map as a ViewModel, and KeyModule adds the same key to the key set.
 */
package com.pelraria.hybriddash.ui.license;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LicenseViewModel_HiltModules {
  private LicenseViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LicenseViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LicenseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LicenseViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key counts; the value is a constant true.
      return true;
    }
  }
}
