/*
 * Holds one dense section's title, optional accent, and the scene values it shows.
 */
package com.pelraria.hybriddash.core.render

import com.pelraria.hybriddash.core.SceneValue

class DenseSection(
    val title: String,
    val accent: DenseAccent?,
    val values: List<SceneValue>,
)
