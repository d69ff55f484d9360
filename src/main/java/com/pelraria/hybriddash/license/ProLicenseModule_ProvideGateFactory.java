/*
 * Supplies a ProLicenseGate that ProLicenseModule.INSTANCE builds from an AccessLicense. get reads
 * the license provider on every call and passes the value to the static provideGate, which the
 * graph may also call directly.
 */
package com.pelraria.hybriddash.license;

import com.pelraria.hybriddash.core.license.AccessLicense;
import com.pelraria.hybriddash.core.license.ProLicenseGate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProLicenseModule_ProvideGateFactory implements Factory<ProLicenseGate> {
  private final Provider<AccessLicense> licenseProvider;

  private ProLicenseModule_ProvideGateFactory(Provider<AccessLicense> licenseProvider) {
    this.licenseProvider = licenseProvider;
  }

  @Override
  public ProLicenseGate get() {
    return provideGate(licenseProvider.get());
  }

  public static ProLicenseModule_ProvideGateFactory create(Provider<AccessLicense> licenseProvider) {
    return new ProLicenseModule_ProvideGateFactory(licenseProvider);
  }

  public static ProLicenseGate provideGate(AccessLicense license) {
    // A null gate from the module makes this throw rather than be injected.
    return Preconditions.checkNotNullFromProvides(ProLicenseModule.INSTANCE.provideGate(license));
  }
}
