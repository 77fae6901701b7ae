package com.ixvavex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

/**
 * One remote track row: its title and a button whose click goes to PlayTrackClick.
 */
class TrackRowItem(
    private val items: List<RemoteTrack>,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit,
    private val active: LocalPlaylist?
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Compose change flags for the scope (bits 0-2) and the index (bits 4-6)
        var changed = if ((flags and 6) == 0) flags or (if (composer.changed(scope)) 4 else 2) else flags
        if ((flags and 48) == 0) changed = changed or (if (composer.changed(index)) 32 else 16)
        // Same rule as above: a value of 146 after masking with 147 means nothing changed and the
        // row is skipped.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // Throws if index is outside items.
            val track = items[index]
            composer.startReplaceGroup(-1196657116)
            sourceInformation(composer, "C*4327@270608L344:MainActivity.kt#5u0oap")
            // Row with vertically centered children, emitted as a reusable layout node
            val centerVertically = Alignment.CenterVertically
            sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
            val modifier: Modifier = Modifier
            val policy = rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = composer.materialize(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) invalidApplier()
            composer.startReusableNode()
            // The first pass creates the node; later passes reuse the existing one.
            if (composer.inserting) composer.createNode(constructor) else composer.useNode()
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The remembered hash makes the setter run only on insert or when the hash differs.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                composer.updateRememberedValue(currentCompositeKeyHash)
                composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -407735110, "C101@5232L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(composer, 865049052, "C4328@270698L99,4329@270855L47,4329@270834L84:MainActivity.kt#5u0oap")
            val text = "☁ " + track.title
            val color = Primary
            // weight(1f) gives the title all width left over by the button, pushing the button to
            // the end. 131064 = 2^17 - 8 sets bits 3 to 16, defaulting every parameter after
            // color.
            Text(text, with(rowScope) { Modifier.weight(1f) }.padding(vertical = Dp(12f)), color, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131064)
            sourceInformationMarkerStart(composer, -1080468998, "CC(remember):MainActivity.kt#9igjgp")
            // The click callback is rebuilt when the setter, the active playlist or the track
            // changes.
            val ob4 = composer.changed(setPlaylistTrack) or composer.changedInstance(active) or composer.changed(track)
            var it4 = composer.rememberedValue()
            if (ob4 || it4 == Composer.Empty) {
                val value4 = PlayTrackClick(setPlaylistTrack, active, track)
                composer.updateRememberedValue(value4)
                it4 = value4
            }
            val onClick = it4 as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            // 510 sets bits 1 to 8, defaulting every parameter between onClick and the content.
            // 805306368 = 0x30000000 marks the content argument as static.
            TextButton(onClick, null, false, null, null, null, null, null, null, `ComposableSingletons$MainActivityKt`.`getLambda$_71623448$androidApp_release`(), composer, 805306368, 510)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Pairs with startReusableNode. The marker ends around it close the row content and
            // the Layout and Row groups in reverse order of opening.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
            return
        }
        composer.skipToGroupEnd()
    }
}
