/*
 * Gives the car host its entry service: it picks which hosts may bind and hands each new session
 * to HybridSession.
 */
package com.pelraria.hybriddash.auto

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class HybridCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host, and other builds accept only hosts listed in the
        // bundled allowlist array resource.
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        return HybridSession()
    }
}
