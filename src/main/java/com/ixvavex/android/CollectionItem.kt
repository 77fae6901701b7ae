package com.ixvavex.android

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content for one id in items, looked up in both tracks and remoteTracks.
 */
class CollectionItem(
    private val items: List<String>,
    private val tracks: List<LocalTrack>,
    private val remoteTracks: SnapshotStateList<RemoteTrack>,
    private val favorites: List<String>,
    private val remoteFavorites: List<String>,
    private val context: Context,
    private val playPlaylist: (LocalPlaylist, Int) -> Unit,
    private val detailIds: List<String>,
    private val favorite: (LocalTrack) -> Unit,
    private val favoriteRemote: (RemoteTrack) -> Unit,
    private val active: LocalPlaylist?,
    private val setPlaylistTrack: (String, String, Boolean) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Compose change flags for the scope (bits 0-2) and the index (bits 4-6)
        var changed = if ((flags and 6) == 0) flags or (if (composer.changed(scope)) 4 else 2) else flags
        if ((flags and 48) == 0) changed = changed or (if (composer.changed(index)) 32 else 16)
        // After masking with 147, a value of 146 means every checked input is unchanged and bit 0
        // is clear; only then is the body skipped.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            val th = items[index]
            composer.startReplaceGroup(-1983347044)
            sourceInformation(composer, "C*4309@269033L33,4310@269113L71,4311@269229L207,4308@268917L520:MainActivity.kt#5u0oap")
            // Only the first match is used, and both lookups may miss, leaving lt and rt null.
            val lt = tracks.firstOrNull { it.id == th }
            val rt = remoteTracks.firstOrNull { it.id == th }
            // An id counts as favorite if either list holds it.
            val fav = favorites.contains(th) || remoteFavorites.contains(th)
            sourceInformationMarkerStart(composer, -63970845, "CC(remember):MainActivity.kt#9igjgp")
            // Non-short-circuit `or` keeps every changed() call running, so each still reads its
            // slot and the slot order stays the same between passes.
            val ob = composer.changedInstance(context) or composer.changed(playPlaylist) or composer.changed(th) or composer.changedInstance(detailIds)
            var it = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on first composition.
            if (ob || it == Composer.Empty) {
                val value = PlaylistDetailClick(th, detailIds, context, playPlaylist)
                composer.updateRememberedValue(value)
                it = value
            }
            val onPlay = it as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -63968247, "CC(remember):MainActivity.kt#9igjgp")
            val ob2 = composer.changedInstance(lt) or composer.changed(favorite) or composer.changed(rt) or composer.changed(favoriteRemote)
            var it2 = composer.rememberedValue()
            if (ob2 || it2 == Composer.Empty) {
                val value2 = FavoriteToggleClick(lt, favorite, rt, favoriteRemote)
                composer.updateRememberedValue(value2)
                it2 = value2
            }
            val onFav = it2 as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -63964399, "CC(remember):MainActivity.kt#9igjgp")
            // Lists every argument given to RemoveTrackClick; leaving one out would keep a stale
            // callback.
            val ob3 = composer.changedInstance(active) or composer.changedInstance(lt) or composer.changed(favorite) or composer.changed(rt) or composer.changed(favoriteRemote) or composer.changed(setPlaylistTrack) or composer.changed(th)
            var it3 = composer.rememberedValue()
            if (ob3 || it3 == Composer.Empty) {
                val value3 = RemoveTrackClick(active, lt, favorite, rt, favoriteRemote, setPlaylistTrack, th)
                composer.updateRememberedValue(value3)
                it3 = value3
            }
            sourceInformationMarkerEnd(composer)
            // 448 = 64 + 128 + 256 marks parameters 6, 7 and 8, the three nulls, as defaulted.
            CollectionSongRow(lt, rt, fav, onPlay, onFav, it3 as (() -> Unit), null, null, null, composer, 0, 448)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
            return
        }
        // Inputs unchanged, so the content emitted last time is kept.
        composer.skipToGroupEnd()
    }
}
