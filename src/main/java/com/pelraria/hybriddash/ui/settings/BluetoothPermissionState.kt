package com.pelraria.hybriddash.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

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

/**
 * BLUETOOTH_CONNECT/BLUETOOTH_SCAN only exist as runtime permissions from API 31; below that
 * there is nothing to ask for.
 */
val REQUIRED_BLUETOOTH_PERMISSIONS: Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        // An empty array makes all() true, so devices below API 31 always report Granted.
        emptyArray()
    }

fun hasBluetoothPermissions(context: Context): Boolean =
    REQUIRED_BLUETOOTH_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

fun currentBluetoothPermissionState(activity: Activity): BluetoothPermissionState = when {
    hasBluetoothPermissions(activity) -> BluetoothPermissionState.Granted
    REQUIRED_BLUETOOTH_PERMISSIONS.isEmpty() -> BluetoothPermissionState.Granted
    // The rationale flag is true only after an earlier denial without "don't ask again". It stays
    // false on the first request, so that case falls through to NotRequestedYet.
    REQUIRED_BLUETOOTH_PERMISSIONS.any { activity.shouldShowRequestPermissionRationale(it) } ->
        BluetoothPermissionState.Denied
    else -> BluetoothPermissionState.NotRequestedYet
}
