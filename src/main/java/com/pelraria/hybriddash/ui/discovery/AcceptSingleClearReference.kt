package com.pelraria.hybriddash.ui.discovery

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * `() -> Unit` reference to [GuidedDiscoveryViewModel.acceptSingleClear].
 */
internal class AcceptSingleClearReference(viewModel: GuidedDiscoveryViewModel) :
    FunctionReferenceImpl(0, viewModel, GuidedDiscoveryViewModel::class.java, "acceptSingleClear", "acceptSingleClear()V", 0),
    () -> Unit {
    /**
     * The receiver is the view model passed to the constructor, so the call goes to that instance.
     */
    override fun invoke() = (receiver as GuidedDiscoveryViewModel).acceptSingleClear()
}
