package com.pelraria.hybriddash.core.render

/** Scene disponibili per la dashboard. */
enum class DashScene {
	/**
	 * Its position in the enum may matter to anything that uses ordinal.
	 */
	COMPACT,
	DENSE,
	GR_GT3,
}
