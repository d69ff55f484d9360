package com.pelraria.hybriddash.core

/**
 * La tacca del cambio così come la mostra il quadro: le posizioni dell'automatico e
 * le sei del sequenziale (S1..S6).
 */
enum class ShiftPosition(val label: String) {
    PARK("P"),
    REVERSE("R"),
    NEUTRAL("N"),
    DRIVE("D"),
    BRAKE("B"),
    S("S"),
    S1("S1"),
    S2("S2"),
    S3("S3"),
    S4("S4"),
    S5("S5"),
    S6("S6");

    companion object {
        /** Le marce del sequenziale. */
        private val S_GEARS = setOf(S1, S2, S3, S4, S5, S6)

        /**
         * Any parkRaw with this bit set reads as PARK, e.g. 0x41 or 0xC0.
         */
        private const val PARK_BIT = 0x40

        /**
         * Compone la posizione dal codice della leva e, se il cambio ha il
         * sequenziale, dalla marcia S1..S6, che vince su D o su una S già letta.
         * Senza sequenziale una S letta dal codice diventa D.
         */
        fun fromSignals(
            positionCode: Int?,
            sequentialGear: Int? = null,
            hasSequentialGears: Boolean = true
        ): ShiftPosition? {
            // A null or unknown lever code leaves selected null, and only a sequential gear can
            // then fill it.
            var selected = positionCode?.let(::fromSignalCode)
            // PARK, REVERSE, NEUTRAL, BRAKE and plain S from the lever are never overridden by the
            // gear.
            val needsComplementaryGear = selected == null || selected == DRIVE
                || selected in S_GEARS
            if (needsComplementaryGear) {
                if (hasSequentialGears) {
                    // A gear outside 1..6 is ignored and the lever reading stands; e.g. code 0x03
                    // with gear 2 gives S2, with gear 0 gives DRIVE.
                    sequentialGear?.takeIf { it in 1..6 }?.let {
                        selected = when (it) {
                            1 -> S1
                            2 -> S2
                            3 -> S3
                            4 -> S4
                            5 -> S5
                            else -> S6
                        }
                    }
                } else if (selected in S_GEARS) {
                    selected = DRIVE
                }
            }
            return selected
        }

        /** Traduce il codice della leva letto dal bus; i codici non elencati
         *  si leggono come maschere di bit. */
        fun fromSignalCode(code: Int): ShiftPosition? = when (code) {
            // Exact codes win over the bit tests below, so 0x41 is REVERSE by this table, not PARK
            // by its bits.
            0x00 -> PARK
            0x01, 0x41 -> REVERSE
            0x02, 0x20 -> NEUTRAL
            0x03, 0x10 -> DRIVE
            0x04, 0x08, 0x18 -> BRAKE
            0x05 -> S2
            0x06 -> S3
            0x07 -> S4
            0x09 -> S6
            0x11, 0x81 -> S1
            0x12, 0x82 -> S2
            0x13, 0x83 -> S3
            0x14, 0x84 -> S4
            0x15, 0x85 -> S5
            0x16, 0x86 -> S6
            0x40 -> REVERSE
            0x80 -> PARK
            // il resto sono maschere di bit
            else -> when {
                // Outside 0..0xFE nothing is decoded; 0xFF itself gives null.
                code < 0 || code >= 0xFF -> null
                // Bits are tested from the highest down, so 0xA0 gives PARK, 0x30 gives NEUTRAL
                // and 0x1C gives BRAKE.
                code and 0x80 != 0 -> PARK
                code and 0x40 != 0 -> REVERSE
                code and 0x20 != 0 -> NEUTRAL
                code and 0x08 != 0 || code and 0x04 != 0 -> BRAKE
                code and 0x10 != 0 -> DRIVE
                else -> null
            }
        }

        /** Le posizioni del codice intero della leva. */
        fun fromIntCode(code: Int): ShiftPosition? = when (code) {
            0 -> NEUTRAL
            1, 15 -> PARK
            2 -> REVERSE
            3, 10 -> DRIVE
            4 -> BRAKE
            else -> null
        }

        /**
         * Posizione dai segnali della carrozzeria: il bit del parcheggio vince,
         * poi decide il codice della marcia.
         */
        fun fromBodySignals(parkRaw: Int?, gearRaw: Int?): ShiftPosition? {
            // Without a park signal the result is null even if gearRaw is known.
            if (parkRaw == null) return null
            if (parkRaw and PARK_BIT != 0) return PARK
            // Unlisted gear codes, including null, give null rather than a guess.
            return when (gearRaw) {
                14 -> REVERSE
                8 -> NEUTRAL
                7 -> DRIVE
                6 -> S
                else -> null
            }
        }
    }
}
