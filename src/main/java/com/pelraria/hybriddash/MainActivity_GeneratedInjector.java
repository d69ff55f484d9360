/*
 * One members-injection method, which ActivityC implements to fill MainActivity's fields.
 */
package com.pelraria.hybriddash;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
