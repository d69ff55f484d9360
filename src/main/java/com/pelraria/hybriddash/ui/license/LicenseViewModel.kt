package com.pelraria.hybriddash.ui.license

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelraria.hybriddash.core.license.ProLicenseActions
import com.pelraria.hybriddash.core.license.ProLicenseInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Optional
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel of the Licencia screen.
 *
 * It depends on the [ProLicenseActions] port from `core/license`. When no implementation
 * is bound, [actions] is null and every action is a no-op.
 */
@HiltViewModel
class LicenseViewModel @Inject constructor(
    licenseActions: Optional<ProLicenseActions>,
) : ViewModel() {
    /**
     * Unwrapped to a nullable so every action can bail out with an elvis return.
     */
    private val actions = licenseActions.orElse(null)

    /** Whether the running distribution can activate licenses at all. */
    val isAvailable: Boolean = actions != null

    /** Live license info; an inert placeholder when licensing is unavailable. */
    val info: StateFlow<ProLicenseInfo> = actions?.info ?: MutableStateFlow(
        ProLicenseInfo(maskedKey = null, activatedVehicles = 0, currentVehicleActivated = false, currentVehicleSource = null),
    )

    private val _busy = MutableStateFlow(false)
    /** True while a license request is in flight. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<LicenseMessage?>(null)
    /** Latest form message for the screen to display; null when there is nothing to say. */
    val message: StateFlow<LicenseMessage?> = _message.asStateFlow()

    fun activate(key: String) {
        val licenseActions = actions ?: return
        // A second request is dropped, not queued, while one is in flight. viewModelScope starts
        // on the main dispatcher immediately, so busy is set before this call returns.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                // Overwrites any earlier message; only the latest outcome is shown.
                _message.value = LicenseMessage.Activation(licenseActions.activate(key))
            } finally {
                _busy.value = false
            }
        }
    }

    /** Releases the current vehicle's seat and reports the outcome. */
    fun releaseCurrentVehicle() {
        val licenseActions = actions ?: return
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                _message.value = LicenseMessage.Release(licenseActions.releaseCurrentVehicle())
            } finally {
                _busy.value = false
            }
        }
    }

    /** Releases the seat of the vehicle stored with the key and reports the outcome. */
    fun releaseStoredVehicle() {
        val licenseActions = actions ?: return
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                _message.value = LicenseMessage.Release(licenseActions.releaseStoredVehicle())
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Releases the stored vehicle's seat, then activates [key] if the release succeeded.
     */
    fun releaseAndRetry(key: String) {
        val licenseActions = actions ?: return
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                // The release must finish and succeed before activation, so both calls run under
                // one busy window and one key attempt follows at most one release.
                if (!licenseActions.releaseStoredVehicle()) {
                    // Release refused: skip the activation and report the failed release.
                    _message.value = LicenseMessage.Release(false)
                } else {
                    // Report the activation outcome.
                    _message.value = LicenseMessage.Activation(licenseActions.activate(key))
                }
            } finally {
                _busy.value = false
            }
        }
    }

    /** Asks the license actions to retry the trial; no-op when licensing is unavailable. */
    fun retryTrial() {
        // Not gated by busy, so it may run alongside an activation or release.
        actions?.retryTrial()
    }
}
