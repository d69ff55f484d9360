/*
 * Result for a Compose DisposableEffect: when the effect is disposed, it removes the given
 * lifecycle observer from the owner's lifecycle.
 */
package com.pelraria.hybriddash.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class BondedDevicesDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
