/*
 * Empty final class with no fields or methods of its own.
 */
package com.pelraria.hybriddash;

public final class HybridDashApplication_ComponentTreeDeps {}
