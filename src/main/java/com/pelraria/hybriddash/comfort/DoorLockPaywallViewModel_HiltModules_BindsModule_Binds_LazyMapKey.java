/*
 * Carries the class-key name for the binds entry as a string, with a typed static field that keeps
 * DoorLockPaywallViewModel referenced.
 */
package com.pelraria.hybriddash.comfort;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockPaywallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DoorLockPaywallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.pelraria.hybriddash.comfort.DoorLockPaywallViewModel";
}
