package com.ixvavex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixvavex.shared.LrcLyrics
import com.ixvavex.shared.lyricPreviewTime

// The state the lyrics page's auto-scroll reads.
internal fun isFollowLyrics(follow: MutableState<Boolean>) = follow.value
internal fun setFollowLyrics(follow: MutableState<Boolean>, value: Boolean) { follow.value = value }
internal fun lyricSearchText(search: MutableState<String>) = search.value
internal fun lyricViewportHeightValue(height: MutableIntState) = height.intValue
internal fun isReduceMotion(reduceMotion: MutableState<Boolean>) = reduceMotion.value
internal fun isDraggingLyrics(dragging: State<Boolean>) = dragging.value

// Moves a track's lyrics by amount ms (positive shows them earlier) and remembers it for the track.
internal fun shiftLyrics(queueId: String, prefs: SharedPreferences, offset: MutableLongState, amount: Long) {
    offset.longValue += amount
    prefs.edit().putLong(queueId, offset.longValue).apply()
}

// The lyrics page beside the player: synced lines that follow playback, a tap seeks to a line.
@Composable
internal fun LyricsPage(activity: MainActivity, activePage: Boolean, reduceMotion: MutableState<Boolean>) {
    val singletons = MainActivitySingletons
    val id = activity.queueCurrentId
    val offsets = remember { activity.getSharedPreferences("lyricOffsets", Context.MODE_PRIVATE) }
    val offset = remember(id) { mutableLongStateOf(id?.let { offsets.getLong(it, 0L) } ?: 0L) }
    val progress = remember { mutableFloatStateOf(0f) }
    val position = remember { mutableLongStateOf(0L) }
    val notDragging = remember { mutableStateOf(false) }
    LaunchedEffect(activity.playing, activity.currentLyrics) {
        sheetProgressLoop(activity::progress, activity::position, activity.playing, activity.currentLyrics, notDragging, progress, position)
    }
    val lines = activity.currentLyrics
    val active = lines.indexOfLast { it.timeMs in 0..(position.longValue + offset.longValue) }
    val listState = rememberLazyListState()
    val follow = remember { mutableStateOf(true) }
    val dragging = listState.interactionSource.collectIsDraggedAsState()
    // The online search's words; while they are being edited the page holds still.
    val search = remember { mutableStateOf("") }
    val viewportHeight = remember { mutableIntStateOf(0) }
    val dialog = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(activePage, dragging.value) { syncFollowLyrics(activePage, dragging, follow) }
    LaunchedEffect(activePage, active, follow.value, viewportHeight.intValue) {
        scrollLyricsToActive(activePage, active, listState, follow, search, viewportHeight, reduceMotion)
    }
    Column(Modifier.fillMaxSize().padding(top = 48.dp, start = 16.dp, end = 16.dp, bottom = 16.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(activity.audioInfo?.title ?: activity.remoteTitle.orEmpty(), color = primary, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(start = 32.dp, top = 12.dp), maxLines = 1)
            ShapeButton(onClick = {
                search.value = activity.audioInfo?.title ?: activity.remoteTitle.orEmpty()
                dialog.value = "search"
            }, content = singletons.searchLyricsIconLarge)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().onSizeChanged { viewportHeight.intValue = it.height }, state = listState) {
            if (lines.isEmpty()) item(content = singletons.noSyncedLyricsText)
            itemsIndexed(lines) { index, line ->
                Text(
                    line.text, color = if (index == active) accent else secondary,
                    fontSize = if (index == active) 20.sp else 17.sp,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = line.timeMs >= 0) {
                        activity.seekToMs((line.timeMs - offset.longValue).coerceAtLeast(0))
                        follow.value = true
                    }.padding(vertical = 10.dp),
                )
            }
        }
        if (!follow.value) TextButton(onClick = { follow.value = true }, content = singletons.backToCurrentLyricButtonText)
        if (id != null && lines.isNotEmpty()) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = { dialog.value = "shift" }) { singletons.adjustLyricsTimeText() }
            TextButton(onClick = { activity.writeLyricsToTag(LrcLyrics.contentForTag(lines)) }) { Text("保存", color = primary) }
            if (activity.lyrics.hasSavedLyrics(id)) TextButton(onClick = { dialog.value = "delete" }, content = singletons.deleteLyricsButtonText)
        }
    }
    when (dialog.value) {
        "search" -> OnlineLyricsDialog(activity, search) { dialog.value = null; search.value = "" }
        "shift" -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = singletons.adjustLyricsTimeText,
            text = {
                Column {
                    Text("%+.1f 秒".format(offset.longValue / 1000.0), color = secondary)
                    Row {
                        val shift = LyricShiftAction(id.orEmpty(), offsets, offset)
                        TextButton(onClick = { shift(500) }, content = singletons.earlierHalfSecondButtonText)
                        TextButton(onClick = { shift(-500) }, content = singletons.laterHalfSecondButtonText)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { dialog.value = null }, content = singletons.doneButtonText) },
        )
        "delete" -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = singletons.deleteSavedLyricsQuestionText,
            text = singletons.deleteSavedLyricsNoteText,
            confirmButton = {
                TextButton(onClick = { dialog.value = null; id?.let(RemoveLyricsRef(activity)) }, content = singletons.deleteLyricsButtonText)
            },
            dismissButton = { TextButton(onClick = { dialog.value = null }, content = singletons.cancelButtonTextF) },
        )
    }
}

// Searches LRCLIB for the current song; a chosen result replaces its lyrics, and can be undone.
@Composable
private fun OnlineLyricsDialog(activity: MainActivity, search: MutableState<String>, close: () -> Unit) {
    val singletons = MainActivitySingletons
    val state = activity.onlineLyrics
    val selected = remember { mutableLongStateOf(-1L) }
    val id = activity.queueCurrentId
    val start = {
        selected.longValue = -1L
        val local = activity.tracks.firstOrNull { it.id == id }
        val remote = activity.remoteTracks.firstOrNull { it.id == id }
        if (local != null) activity.findOnlineLyrics(local, search.value)
        else if (remote != null) activity.findOnlineLyricsRemote(remote, search.value)
    }
    Dialog(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().background(surface).padding(16.dp)) {
            Row {
                ShapeButton(onClick = close, content = singletons.closeIcon)
                Column(Modifier.padding(top = 12.dp)) { singletons.searchLyricsText() }
            }
            OutlinedTextField(search.value, { search.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = start, enabled = !state.loading) { singletons.searchLyricsText() }
            if (state.status.isNotBlank()) Text(state.status, color = secondary, fontSize = 13.sp)
            val item = LyricItem(state.candidates, selected)
            val preview = state.candidates.firstOrNull { it.id == selected.longValue }
            LazyColumn(Modifier.weight(1f, fill = false)) {
                if (state.request > 0 && !state.loading && state.candidates.isEmpty()) item(content = singletons.noMatchingLyricsText)
                items(state.candidates.size) { index -> item(this, index) }
                if (preview != null) {
                    item(content = singletons.lyricsPreviewHeader)
                    itemsIndexed(LrcLyrics.forDisplay(preview.synced)) { _, line ->
                        Text("${lyricPreviewTime(line.timeMs)}  ${line.text}", color = secondary, fontSize = 13.sp)
                    }
                }
            }
            Row {
                Button(onClick = { preview?.let(SaveOnlineLyricsAction(activity)) }, enabled = preview != null, content = singletons.useLyricsButtonText)
                if (state.undoTargetId != null) TextButton(onClick = UndoOnlineLyricsAction(activity), content = singletons.undoLyricsReplaceButtonText)
            }
        }
    }
}
