package com.pelraria.hybriddash.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.SceneValueCatalog

/**
 * The catalog of values addressable from scene maps. The catalog itself
 * (`SceneValueCatalog`) lives in `:core`; only its feature gate, a boolean
 * resource, is read here.
 */
@Composable
fun rememberSceneCatalog(): SceneValueCatalog {
    val context = LocalContext.current
    // Rebuilt only when the context changes, so the boolean resource is read once per context, not
    // on every recomposition.
    return remember(context) {
        SceneValueCatalog(context.resources.getBoolean(R.bool.config_full_scene_catalog))
    }
}
