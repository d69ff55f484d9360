/*
 * Carries the same class-key name for the key-set entry, with a typed static field that keeps
 * DoorLockPaywallViewModel referenced.
 */
package com.pelraria.hybriddash.comfort;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DoorLockPaywallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DoorLockPaywallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.pelraria.hybriddash.comfort.DoorLockPaywallViewModel";
}
