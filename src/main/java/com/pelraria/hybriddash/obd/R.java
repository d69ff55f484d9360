package com.pelraria.hybriddash.obd;

public final class R {
  private R() {
  }
}
