package com.pelraria.hybriddash.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.SceneValue
import com.pelraria.hybriddash.core.VehicleSnapshot
import kotlin.collections.emptyList

/**
 * Renders one picker row per index; items must hold every index the lazy list asks for.
 */
internal class ItemContent(
    private val items: List<SceneValue>,
    private val group: SceneValueGroup,
    private val current: SceneValue?,
    private val usedIn: Map<SceneValue, List<HybridDashScene>>,
    private val snapshot: VehicleSnapshot,
    private val units: DisplayUnits,
    private val onPick: (SceneValue) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val accent = accent(group)
        val isCurrent = item == current
        // Values not used by any scene show an empty usage list instead of null.
        val usage = usedIn[item] ?: emptyList()
        val preview = item.valoreTile(snapshot, units)
        // The click lambda is remembered on its inputs so PickerRow receives the same instance
        // across recompositions until onPick, item or onDismiss changes.
        val onClick = remember(onPick, item, onDismiss) { {
            // Pick comes before dismiss, so the choice is delivered while the picker is still
            // showing.
            onPick(item)
            onDismiss()
        } }
        PickerRow(
            item = item,
            accentColor = accent,
            isCurrent = isCurrent,
            usedIn = usage,
            preview = preview,
            onClick = onClick,
        )
    }
}
