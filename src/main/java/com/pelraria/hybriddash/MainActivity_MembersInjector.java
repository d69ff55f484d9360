/*
 * Sets MainActivity's displayPreferences field. create wraps a DisplayPreferences provider, and
 * each injectMembers call takes one value from it and assigns it through the static
 * injectDisplayPreferences.
 */
package com.pelraria.hybriddash;

import com.pelraria.hybriddash.core.DisplayPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DisplayPreferences> displayPreferencesProvider;

  private MainActivity_MembersInjector(Provider<DisplayPreferences> displayPreferencesProvider) {
    this.displayPreferencesProvider = displayPreferencesProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectDisplayPreferences(instance, displayPreferencesProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<DisplayPreferences> displayPreferencesProvider) {
    return new MainActivity_MembersInjector(displayPreferencesProvider);
  }

  // Writes the field directly, so displayPreferences cannot be private in MainActivity.
  public static void injectDisplayPreferences(MainActivity instance,
      DisplayPreferences displayPreferences) {
    instance.displayPreferences = displayPreferences;
  }
}
