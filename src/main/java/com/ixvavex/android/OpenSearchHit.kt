/*
 * Bundles one search hit with the screen's callbacks, list state, search term, history store and
 * return-position holders into a no-argument callable. When invoked, it forwards all of them to
 * openHit, so a list row can take a plain click lambda.
 */
package com.ixvavex.android

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class OpenSearchHit(
    private val hit: SearchHit,
    private val focus: FocusManager,
    private val onClose: () -> Unit,
    private val onPlayLocal: (LocalTrack) -> Unit,
    private val onPlayRemote: (RemoteTrack) -> Unit,
    private val listState: LazyListState,
    private val onGroup: (Int, String) -> Unit,
    private val term: String,
    private val recent: MutableState<List<String>>,
    private val store: SharedPreferences,
    private val returnIndex: MutableIntState,
    private val returnOffset: MutableIntState,
) : () -> Unit {
    /**
     * The stored hit is passed last, after the other values in openHit's parameter order.
     */
    override fun invoke() = openHit(
        focus,
        onClose,
        onPlayLocal,
        onPlayRemote,
        listState,
        onGroup,
        term,
        recent,
        store,
        returnIndex,
        returnOffset,
        hit,
    )
}
