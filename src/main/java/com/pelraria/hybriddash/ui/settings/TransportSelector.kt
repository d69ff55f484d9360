/*
 * Callback that forwards a chosen TransportType to selectTransport, usable where a (TransportType)
 * -> Unit is expected.
 */
package com.pelraria.hybriddash.ui.settings

import com.pelraria.hybriddash.core.TransportType

internal class TransportSelector(private val viewModel: SettingsViewModel) : (TransportType) -> Unit {
    override fun invoke(transport: TransportType) {
        viewModel.selectTransport(transport)
    }
}
