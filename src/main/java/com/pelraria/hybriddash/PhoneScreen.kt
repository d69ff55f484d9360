package com.pelraria.hybriddash

/** Sotto-schermate della navigazione phone. */
internal enum class PhoneScreen { DASHBOARD, DISCOVERY, DISCOVERY_GUIDATA, SETTINGS, CALIBRATION }
