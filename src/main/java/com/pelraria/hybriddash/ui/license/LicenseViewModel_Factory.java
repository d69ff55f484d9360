/*
 * Builds LicenseViewModel objects for Dagger from one provider of an optional ProLicenseActions.
 * Each get() reads the provider and passes its value to newInstance, which calls the constructor.
 */
package com.pelraria.hybriddash.ui.license;

import com.pelraria.hybriddash.core.license.ProLicenseActions;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.util.Optional;

public final class LicenseViewModel_Factory implements Factory<LicenseViewModel> {
  private final Provider<Optional<ProLicenseActions>> licenseActionsProvider;

  private LicenseViewModel_Factory(
      Provider<Optional<ProLicenseActions>> licenseActionsProvider) {
    this.licenseActionsProvider = licenseActionsProvider;
  }

  @Override
  public LicenseViewModel get() {
    // The Optional is passed on as given, so an empty one reaches the view model unchanged.
    return newInstance(licenseActionsProvider.get());
  }

  public static LicenseViewModel_Factory create(
      Provider<Optional<ProLicenseActions>> licenseActionsProvider) {
    return new LicenseViewModel_Factory(licenseActionsProvider);
  }

  public static LicenseViewModel newInstance(Optional<ProLicenseActions> licenseActions) {
    return new LicenseViewModel(licenseActions);
  }
}
