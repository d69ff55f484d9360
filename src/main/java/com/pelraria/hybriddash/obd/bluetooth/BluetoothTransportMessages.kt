/*
 * Holds the Italian error texts of the Bluetooth transport. Callers can replace each default per
 * field.
 */
package com.pelraria.hybriddash.obd.bluetooth

data class BluetoothTransportMessages(
    val connectTimeout: String = "timeout durante la connessione",
    val permissionMissing: String = "permesso Bluetooth mancante",
    val connectFailed: String = "connessione fallita",
    val connectionLost: String = "connessione persa",
)
