package com.pelraria.hybriddash.core.license

/** Outcome of a license activation. */
enum class ActivationResult {
    /**
     * Activation completed.
     */
    SUCCESS,
    /** The key is not valid. */
    INVALID_KEY,
    /** The key has reached its activation limit. */
    LIMIT_REACHED,
    /** The key belongs to a different product. */
    WRONG_PRODUCT,
    /** No current vehicle is available. */
    NO_VEHICLE,
    /** The activation could not be completed because of a network error. */
    NETWORK_ERROR,
    /** Stored activation data was tampered with. */
    TAMPERED
}
