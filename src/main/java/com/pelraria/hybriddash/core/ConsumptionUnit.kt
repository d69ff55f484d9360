package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.core.calc.InstantConsumption
import java.util.Locale

/**
 * User preference for how fuel economy is expressed.
 *
 * Consumption is handed in as km/l (see [com.pelraria.hybriddash.core.calc.InstantConsumption])
 * and this enum converts and formats it for the chosen unit.
 */
enum class ConsumptionUnit(val label: String, val fullLabel: String) {
    KM_PER_LITER("km/l", "km/l"),
    LITERS_PER_100KM("l/100", "l/100 km"),
    /**
     * Both mpg units share the short label "mpg", so only fullLabel tells them apart.
     */
    MPG_UK("mpg", "mpg (UK)"),
    MPG_US("mpg", "mpg (US)"),
    ;

    /** True when a *larger* value is *worse*. */
    val higherIsWorse: Boolean get() = this == LITERS_PER_100KM

    /** Converts a km/l figure into this unit. */
    fun fromKmPerLiter(kmPerLiter: Double): Double = when (this) {
        KM_PER_LITER -> kmPerLiter
        // 20 km/l gives 5.0 l/100 km. Zero km/l yields Infinity rather than throwing, because this
        // is Double division.
        LITERS_PER_100KM -> 100.0 / kmPerLiter
        MPG_UK -> kmPerLiter * MPG_UK_PER_KM_PER_LITER
        MPG_US -> kmPerLiter * MPG_US_PER_KM_PER_LITER
    }

    /** The session-average readout, formatted with one decimal in the given locale. */
    fun formatAverage(kmPerLiter: Double, locale: Locale = Locale.getDefault()): String = when (this) {
        KM_PER_LITER -> "%.1f".format(locale, kmPerLiter)
        // A zero or near-zero km/l becomes Infinity or a huge value here, which the cap turns into
        // "99+".
        LITERS_PER_100KM -> formatLitersPer100Km(100.0 / kmPerLiter, locale)
        // Mpg shares the 99 cap, so 40 km/l (about 113 mpg UK, 94 mpg US) reads "99+" in UK mpg
        // but "94.1" in US mpg.
        MPG_UK, MPG_US -> formatCapped(fromKmPerLiter(kmPerLiter), locale)
    }

    /**
     * The instantaneous readout for an [InstantConsumption.Value]. In km/l a saturated value is
     * shown as "50+" instead of a number.
     */
    fun formatInstant(value: InstantConsumption.Value, locale: Locale = Locale.getDefault()): String =
        when (this) {
            // The saturation flag is honoured only in km/l. The other units format the raw value.
            KM_PER_LITER -> if (value.saturated) "50+" else "%.1f".format(locale, value.kmPerLiter)
            // This uses the value's own l/100 figure rather than converting kmPerLiter here.
            LITERS_PER_100KM -> formatLitersPer100Km(value.litersPer100Km, locale)
            MPG_UK, MPG_US -> formatCapped(fromKmPerLiter(value.kmPerLiter), locale)
        }

    companion object {
        private const val KM_PER_MILE = 1.609344

        /** Readout cap; anything above is shown as "99+". */
        const val MAX_LITERS_PER_100KM = 99.0

        /** l/100 readout, capped at [MAX_LITERS_PER_100KM] so near-zero km/l doesn't show a huge number. */
        fun formatLitersPer100Km(litersPer100Km: Double, locale: Locale = Locale.getDefault()): String =
            formatCapped(litersPer100Km, locale)

        /** US mpg per km/l (US gallon in litres / km per mile). */
        const val MPG_US_PER_KM_PER_LITER = 2.352145833333333

        /** UK mpg per km/l (imperial gallon in litres / km per mile). */
        const val MPG_UK_PER_KM_PER_LITER = 2.824809363318222

        /** Values above [MAX_LITERS_PER_100KM] are shown as "99+", so the readout never reaches three digits. */
        private fun formatCapped(value: Double, locale: Locale): String =
            if (value > MAX_LITERS_PER_100KM) "99+" else "%.1f".format(locale, value)
    }
}
