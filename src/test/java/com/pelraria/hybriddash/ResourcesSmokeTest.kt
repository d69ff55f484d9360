package com.pelraria.hybriddash

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesSmokeTest {
    @Test
    fun readsPackagedResources() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(true, app.getString(com.pelraria.hybriddash.core.R.string.dash_overlay_error, "x").contains("x"))
        assertEquals(false, app.resources.getBoolean(R.bool.config_allow_simulation))
        assertEquals(1, androidx.car.app.R.array.hosts_allowlist_sample.let { app.resources.getStringArray(it).size.coerceAtMost(1) })
    }
}
