/*
 * Holds each discovery screen label as a single stored composable lambda, so callers get the same
 * instance every time instead of building a new one. Each lambda takes a RowScope receiver and
 * reads its text from string resources when composed.
 */
package com.pelraria.hybriddash.ui.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelraria.hybriddash.R

internal object ComposableSingletons {
    val openGuidedText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.discovery_open_guided)) }
    val markInstantText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.discovery_mark_instant)) }
    val importCsvText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.discovery_import_csv)) }
    val alignText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.discovery_align)) }
    val runCorrelationText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.discovery_run_correlation)) }

    /**
     * Guided discovery labels are grouped apart from the top-level discovery labels.
     */
    object GuidedDiscovery {
        val quickScanText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.guided_scan_quick)) }
        val fullScanText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.guided_scan_full)) }
        val cancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
        /**
         * This shows the same action_cancel string as cancelText, but it is a separate lambda
         * instance, so the two slots never share one object.
         */
        val confirmCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
        val confirmSaveText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.guided_confirm_save)) }
        val saveText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_save)) }
    }
}
