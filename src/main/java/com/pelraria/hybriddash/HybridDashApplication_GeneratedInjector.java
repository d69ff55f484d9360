/*
 * One members-injection method, which SingletonC implements to fill the application's fields.
 */
package com.pelraria.hybriddash;

public interface HybridDashApplication_GeneratedInjector {
  void injectHybridDashApplication(HybridDashApplication hybridDashApplication);
}
