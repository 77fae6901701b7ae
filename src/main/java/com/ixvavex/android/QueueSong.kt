package com.ixvavex.android

import android.content.Context

// One song of the play queue, as the queue page lists it.
data class QueueSong(val id: String, val title: String)

// The queue a tap on a library row plays: the rows shown, from the tapped one's list.
fun libraryClickQueue(context: Context, ids: List<String>, id: String): List<String> = if (id in ids) ids else listOf(id)

// Plays the tapped row within the list it was shown in.
fun playLibraryRow(context: Context, playPlaylist: (String, LocalPlaylist) -> Unit, id: String, ids: List<String>) =
    playPlaylist(id, LocalPlaylist("library", "音乐库", libraryClickQueue(context, ids, id)))
