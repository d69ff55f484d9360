/*
 * Adapts a GuidedDiscoveryViewModel into a no-argument function that calls acceptSingleClear when
 * invoked.
 */
package com.pelraria.hybriddash.ui.discovery

/**
 * `() -> Unit` reference to [GuidedDiscoveryViewModel.acceptSingleClear].
 */
internal class AcceptSingleClearReference(private val viewModel: GuidedDiscoveryViewModel) : () -> Unit {
    override fun invoke() = viewModel.acceptSingleClear()
}
