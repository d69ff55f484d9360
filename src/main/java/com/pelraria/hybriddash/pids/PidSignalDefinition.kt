package com.pelraria.hybriddash.pids

import kotlinx.serialization.Serializable

/**
 * Definition of one signal within a PID's response bytes.
 *
 *  - [byteOffset], [byteLength], [signed] locate and type the raw bits;
 *    [bitIndex] selects one bit instead, for boolean signals packed into a
 *    shared byte.
 *  - [scale]/[offset] turn raw bits into a physical value.
 *  - [unit] and [decimals] drive how the value is displayed.
 *
 * [verified] tracks whether the definition is confirmed against a real car.
 */
@Serializable
data class PidSignalDefinition(
    val id: String,
    val label: String,
    val unit: String,
    /** Byte offset into the manufacturer's response. */
    val byteOffset: Int,
    val byteLength: Int,
    val signed: Boolean,
    val scale: Double,
    val offset: Double,
    /** Expected physical-value bounds. */
    val min: Double,
    val max: Double,
    val verified: Boolean,
    /** Decimal places used to format this signal's value for display. */
    val decimals: Int = 1,
    /**
     * When set, this signal reads a single bit of the response byte at
     * [byteOffset] (0 = least significant, 7 = most significant) instead of
     * a byte sequence.
     */
    val bitIndex: Int? = null,
    /**
     * Optional free-text group label for the signal palette. Null means the
     * signal is ungrouped.
     */
    val group: String? = null,
    /**
     * Which primary section of the signal palette this signal belongs to:
     * null (the default) = Vehicle, [SECTION_OTHER] = Other, [SECTION_HIDDEN]
     * = hidden entirely.
     */
    val section: String? = null,
) {
    /**
     * Lives in the companion so callers can name the section strings as
     * PidSignalDefinition.SECTION_OTHER without an instance.
     */
    companion object {
        /**
         * These literals are what a serialized definition's section field carries, so renaming one
         * changes which stored values count as Other.
         */
        const val SECTION_OTHER = "other"
        /**
         * A value in this set removes the signal from the palette entirely, unlike null, which
         * places it under Vehicle.
         */
        const val SECTION_HIDDEN = "hidden"

        /**
         * Set of valid non-null [section] values. Null (Vehicle) is implied,
         * not a member of this set.
         */
        val SECTIONS: Set<String> = setOf(SECTION_OTHER, SECTION_HIDDEN)
    }
}
