/*
 * Wraps the view model so markInstant can be passed as a plain no-argument callback.
 */
package com.pelraria.hybriddash.ui.discovery

/** Function reference to [DiscoveryViewModel.markInstant]. */
internal class MarkInstantAction(private val viewModel: DiscoveryViewModel) : () -> Unit {
    override fun invoke() = viewModel.markInstant()
}
