/*
 * Interface through which Hilt injects fields into an ObdForegroundService instance.
 */
package com.pelraria.hybriddash.core.service;

public interface ObdForegroundService_GeneratedInjector {
  void injectObdForegroundService(ObdForegroundService obdForegroundService);
}
