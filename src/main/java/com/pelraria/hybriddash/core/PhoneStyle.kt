/*
 * Declares the two phone style options, CLASSIC and MODERN.
 */
package com.pelraria.hybriddash.core

enum class PhoneStyle { CLASSIC, MODERN }
