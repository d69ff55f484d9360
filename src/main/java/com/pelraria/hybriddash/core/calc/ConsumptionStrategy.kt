package com.pelraria.hybriddash.core.calc

/** Quale fonte calcola il consumo: il volume iniettato o la stima a MAF. */
enum class ConsumptionStrategy { INJECTION_VOLUME, MAF }
