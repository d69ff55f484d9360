/*
 * Enumerates the pages the settings UI can show.
 */
package com.pelraria.hybriddash.ui.settings

enum class SettingsPage {
    INDEX, UNITS, INSTRUMENTS, DOOR_LOCKS, ADAPTER, TRIPS, ADVANCED
}
