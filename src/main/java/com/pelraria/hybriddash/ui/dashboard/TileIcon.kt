/*
 * Kinds of icon a dashboard cell can show, held by ValueCell.icon.
 */
package com.pelraria.hybriddash.ui.dashboard

internal enum class TileIcon { CONSUMPTION, TEMPERATURE, ELECTRIC, DISTANCE, GAUGE, AIRFLOW, ENGINE }
