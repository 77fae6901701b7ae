/*
 * Collects window layout updates and stores the width and left edge of the first separating
 * vertical fold in two int states, or -1 in both when there is none.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableIntState
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

internal class HingeBoundsCollector(
    private val verticalHingeWidth: MutableIntState,
    private val verticalHingeLeft: MutableIntState
) : FlowCollector<WindowLayoutInfo> {
    override suspend fun emit(value: WindowLayoutInfo) {
        // Horizontal and non-separating folds are skipped.
        val hinge = value.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull {
            it.isSeparating && it.orientation == FoldingFeature.Orientation.VERTICAL
        }
        // -1 marks the absence of a separating vertical hinge
        verticalHingeWidth.intValue = hinge?.bounds?.width() ?: -1
        verticalHingeLeft.intValue = hinge?.bounds?.left ?: -1
    }
}
