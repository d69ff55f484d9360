package com.pelraria.hybriddash.core

/**
 * The user's choice of background vehicle outline. Persisted in preferences.
 * [NONE] is the default and means "no outline".
 */
enum class VehicleBackgroundSelection {
    /**
     * Constant names are stored as strings, so renaming one resets saved choices to NONE.
     */
    NONE,
    CHR,
    YARIS,
    YARIS_CROSS,
    COROLLA,
    COROLLA_CROSS,
    RAV4;

    /** Maps this selection to the corresponding [VehicleModel], or null for [NONE]. */
    fun toModel(): com.pelraria.hybriddash.core.VehicleModel? = when (this) {
        NONE -> null
        CHR -> com.pelraria.hybriddash.core.VehicleModel.CHR
        YARIS -> com.pelraria.hybriddash.core.VehicleModel.YARIS
        YARIS_CROSS -> com.pelraria.hybriddash.core.VehicleModel.YARIS_CROSS
        COROLLA -> com.pelraria.hybriddash.core.VehicleModel.COROLLA
        COROLLA_CROSS -> com.pelraria.hybriddash.core.VehicleModel.COROLLA_CROSS
        RAV4 -> com.pelraria.hybriddash.core.VehicleModel.RAV4
    }
}
