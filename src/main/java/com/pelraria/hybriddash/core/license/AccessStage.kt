package com.pelraria.hybriddash.core.license

/** App-wide access stage derived from [ProLicenseInfo]. */
enum class AccessStage {
    /** The trial is not ready yet. */
    SETUP,

    /** The trial is active. */
    TRIAL,

    /** No trial logs remain, but access is still allowed. */
    FINAL_JOURNEY,

    /** No trial logs remain and access is no longer allowed. */
    EXPIRED,

    /** Trial access was denied. */
    ASSIGNED,

    /** Pro has been purchased. */
    LICENSED
}
