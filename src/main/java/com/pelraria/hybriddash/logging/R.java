package com.pelraria.hybriddash.logging;

public final class R {
  private R() {
  }
}
