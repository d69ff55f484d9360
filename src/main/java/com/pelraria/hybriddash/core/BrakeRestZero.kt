package com.pelraria.hybriddash.core

/**
 * Zero della pressione freno a riposo, in bar; [manual] è true quando l'ha impostato l'utente
 * invece del rilevamento automatico.
 */
data class BrakeRestZero(val bar: Float, val manual: Boolean)
