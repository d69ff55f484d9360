/*
 * Models the OBD connection as three fixed states plus an error that carries its reason.
 */
package com.pelraria.hybriddash.obd

interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data object Connected : ConnectionState
    data class Error(val reason: String) : ConnectionState
}
