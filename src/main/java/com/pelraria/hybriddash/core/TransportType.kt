package com.pelraria.hybriddash.core

/** The active transport/data-source strategy for the dashboard. Persisted in preferences. */
enum class TransportType {
    /** Local synthetic data (dev only). Disabled in real builds. */
    SYNTHETIC,
    /** Real Bluetooth transport. */
    BLUETOOTH,
    /** Replay a previously recorded trip. Disabled in real builds. */
    REPLAY,
}
