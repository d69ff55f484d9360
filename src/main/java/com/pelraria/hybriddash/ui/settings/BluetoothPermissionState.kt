package com.pelraria.hybriddash.ui.settings

/**
 * Runtime state of BLUETOOTH_CONNECT/BLUETOOTH_SCAN as the app sees it.
 */
sealed interface BluetoothPermissionState {
    /** Both runtime permissions are granted, or the API level does not require them. */
    data object Granted : BluetoothPermissionState

    /** The permission(s) have not been requested yet. */
    data object NotRequestedYet : BluetoothPermissionState

    /** Android says another request would show a real system dialog rather than giving up. */
    data object Denied : BluetoothPermissionState

    /** "Don't ask again" (shouldShowRequestPermissionRationale returns false after a prior ask). */
    data object PermanentlyDenied : BluetoothPermissionState
}
