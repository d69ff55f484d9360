/*
 * Supplies ProLicenseActions. Each get call takes an AccessLicense from the provider and passes it
 * to provideActions on the ProLicenseModule singleton INSTANCE. The static provideActions lets the
 * graph call that provision without a factory instance, and both paths reject a null result.
 */
package com.pelraria.hybriddash.license;

import com.pelraria.hybriddash.core.license.AccessLicense;
import com.pelraria.hybriddash.core.license.ProLicenseActions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProLicenseModule_ProvideActionsFactory implements Factory<ProLicenseActions> {
  private final Provider<AccessLicense> licenseProvider;

  private ProLicenseModule_ProvideActionsFactory(Provider<AccessLicense> licenseProvider) {
    this.licenseProvider = licenseProvider;
  }

  @Override
  public ProLicenseActions get() {
    return provideActions(licenseProvider.get());
  }

  public static ProLicenseModule_ProvideActionsFactory create(
      Provider<AccessLicense> licenseProvider) {
    return new ProLicenseModule_ProvideActionsFactory(licenseProvider);
  }

  public static ProLicenseActions provideActions(AccessLicense license) {
    // Throws when the module returns null, instead of passing the null on to callers.
    return Preconditions.checkNotNullFromProvides(ProLicenseModule.INSTANCE.provideActions(license));
  }
}
