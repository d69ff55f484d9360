package com.pelraria.hybriddash.ui.settings

import com.pelraria.hybriddash.R

/**
 * Groups shown in the scene value picker, each with its title string resource.
 */
enum class SceneValueGroup(@androidx.annotation.StringRes val titleRes: Int) {
    /**
     * Each group carries its own title resource, so a new group needs a matching string.
     */
    BATTERIA(R.string.picker_group_battery),
    ELETTRICO(R.string.picker_group_electric),
    TERMICO(R.string.picker_group_thermal),
    PERCORSO(R.string.picker_group_trip),
}
