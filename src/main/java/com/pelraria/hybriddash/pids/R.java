package com.pelraria.hybriddash.pids;

public final class R {
  private R() {
  }
}
