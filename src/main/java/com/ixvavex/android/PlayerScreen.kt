/*
 * Draws the player sheet, the play queue and the song-info page from state that MainActivity
 * holds, and sends playback changes to MainActivity's methods. PlayerPage keeps its own progress
 * and position copies, so the bar can move without waiting for the player. A loop started by
 * LaunchedEffect refreshes them, and the seek handlers receive the same state objects. One
 * nullable string in PlayerPage decides which of its menus or dialogs is open. QueuePage splits
 * the queue at the current song and lists only the songs after it. DetailsPage fills gaps in the
 * file's info from the song's own tags.
 */
package com.ixvavex.android

import androidx.compose.foundation.shape.RoundedCornerShape

import androidx.compose.ui.graphics.asImageBitmap

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Labels indexed by playback mode number, so their order must match the numbers that
 * setPlaybackMode takes and shownPlaybackMode holds. The list's size of four also sets how long
 * the mode cycle is.
 */
private val modeNames = listOf("顺序播放", "列表循环", "单曲循环", "随机播放")
/**
 * The choices offered in the speed menu, each passed to setPlaybackSpeed as it is.
 */
private val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Sleep timer choices in minutes. The value 0, which the off item sends, is not among them.
 */
private val sleepMinutes = listOf(15, 30, 60)

// "m:ss", or "h:mm:ss" from an hour on.
internal fun formatPlaybackTime(ms: Long): String {
    // Negative input counts as zero and leftover milliseconds are dropped, so -500 and 999 both
    // give 0:00.
    val seconds = ms.coerceAtLeast(0) / 1000
    // Worked case: 3725000 ms is 3725 s, which is at least 3600, so the result is 1:02:05. 65000
    // ms is 65 s, so the result is 1:05. The leading minutes or hours are never padded.
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}

// The player sheet: the current song, its position, and the playback controls.
@Composable
internal fun PlayerPage(activity: MainActivity, showQueuePage: MutableState<Boolean>, showDetailsPage: MutableState<Boolean>) {
    val singletons = MainActivitySingletons
    // Bar fraction from 0 to 1 and the shown position, kept here so the loop and the seek handlers
    // can write them while the bar and the time text read them.
    val sheetProgress = remember { mutableFloatStateOf(0f) }
    val sheetPosition = remember { mutableLongStateOf(0L) }
    // The same object goes to SeekDragHandler and to the progress loop, so both see whether a drag
    // is under way.
    val draggingSeek = remember { mutableStateOf(false) }
    // Starts at 1, and onSizeChanged never sets it below 1, so the seek handlers that read it
    // never get a zero width.
    val seekBarWidth = remember { mutableFloatStateOf(1f) }
    // Holds speed, sleep, cover or output, or null for none. Because all of them share one state,
    // at most one is open at a time.
    val menu = remember { mutableStateOf<String?>(null) }
    // Restarted whenever playback starts or stops or the lyrics change. Progress and position are
    // passed as function references, so the loop can read fresh values rather than the ones at
    // launch.
    LaunchedEffect(activity.playing, activity.currentLyrics) {
        sheetProgressLoop(activity::progress, activity::position, activity.playing, activity.currentLyrics, draggingSeek, sheetProgress, sheetPosition)
    }
    // Null when the current id is not in the queue. In that case the title falls back to an empty
    // string.
    val current = activity.queue.firstOrNull { it.id == activity.queueCurrentId }
    // Produced again whenever audioInfo changes. It stays null until artwork arrives, and the
    // cover image is hidden while it is null.
    val cover = androidx.compose.runtime.produceState<android.graphics.Bitmap?>(null, activity.audioInfo) { produceArtwork(activity.audioInfo) }.value
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 48.dp), verticalArrangement = Arrangement.Center) {
        cover?.let {
            androidx.compose.foundation.Image(it.asImageBitmap(), "封面", Modifier.size(200.dp).clip(RoundedCornerShape(12.dp)).align(Alignment.CenterHorizontally),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        }
        // The title falls back from the file's info to the remote title, then to the queue entry,
        // then to an empty string.
        Text(activity.audioInfo?.title ?: activity.remoteTitle ?: current?.title.orEmpty(), color = primary, fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A missing artist or album is dropped before joining, so one alone shows without the
        // separator and neither gives an empty line.
        Text(listOfNotNull(activity.audioInfo?.artist, activity.audioInfo?.album).joinToString(" · "), color = secondary, fontSize = 15.sp)
        activity.error?.let { Text(it, color = themeError, fontSize = 13.sp) }
        // Both pointer handlers are keyed on Unit, so each is installed once. They read width and
        // progress through the state objects, so later size changes still reach them.
        Box(
            Modifier.padding(top = 24.dp).fillMaxWidth().height(24.dp)
                .onSizeChanged { seekBarWidth.floatValue = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(Unit, SeekTapHandler(activity::seek, seekBarWidth, sheetProgress))
                .pointerInput(Unit, SeekDragHandler(draggingSeek, activity::seek, sheetProgress, seekBarWidth)),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(border))
            // Fractional fill: a progress of 0.25 paints the accent over a quarter of the
            // full-width track drawn above it.
            Box(Modifier.fillMaxWidth(sheetProgress.floatValue).height(4.dp).clip(CircleShape).background(accent))
        }
        Row(Modifier.fillMaxWidth()) {
            Text(formatPlaybackTime(sheetPosition.longValue), color = secondary, fontSize = 12.sp)
            Box(Modifier.weight(1f))
            // Formatted the same way as the position, so a song over an hour shows h:mm:ss here
            // while the position may still show m:ss.
            Text(formatPlaybackTime(activity.duration()), color = secondary, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            ShapeButton(onClick = { activity.skip(-1) }, content = singletons.previousIcon)
            // One button both plays and pauses. Only the content description follows the state;
            // the drawable stays the same.
            ShapeButton(onClick = activity::toggle) {
                ShapeWord(painterResource(R.drawable.bm_play), contentDescription = if (activity.playing) "暂停" else "播放", tint = accent, modifier = Modifier.size(40.dp))
            }
            ShapeButton(onClick = { activity.skip(1) }, content = singletons.nextIcon)
            ShapeButton(onClick = { showQueuePage.value = true }, content = singletons.queueIcon)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Cycles the mode with wraparound: from mode 3, (3 + 1) % 4 gives 0.
            TextButton(onClick = { activity.setPlaybackMode((activity.playbackMode() + 1) % modeNames.size) }) {
                // The shown mode is clamped to 0..3, so an out-of-range value shows the nearest
                // label instead of throwing.
                Text(modeNames[activity.shownPlaybackMode.coerceIn(0, 3)], color = primary)
            }
            Box {
                TextButton(onClick = { menu.value = "speed" }) { Text(com.ixvavex.shared.playbackSpeedLabel(activity.currentPlaybackSpeed.toDouble()), color = primary) }
                DropdownMenu(expanded = menu.value == "speed", onDismissRequest = { menu.value = null }) {
                    speeds.forEach { speed ->
                        DropdownMenuItem(text = { Text(com.ixvavex.shared.playbackSpeedLabel(speed.toDouble())) }, onClick = { activity.setPlaybackSpeed(speed); menu.value = null })
                    }
                }
            }
            Box {
                // Read again when set here, and when playback stops, as the service does at the deadline.
                val sleeping = remember(activity.playing) { mutableStateOf(loadSleepTimer(activity) != null) }
                // The label follows the remembered flag, which the menu items set at once rather
                // than waiting for the next timer read.
                TextButton(onClick = { menu.value = "sleep" }) { Text(if (sleeping.value) "睡眠定时中" else "睡眠定时", color = primary) }
                DropdownMenu(expanded = menu.value == "sleep", onDismissRequest = { menu.value = null }) {
                    sleepMinutes.forEach { minutes ->
                        DropdownMenuItem(text = { Text("$minutes 分钟") }, onClick = { activity.setSleepTimer(minutes); sleeping.value = true; menu.value = null })
                    }
                    // Passing 0 minutes turns the timer off.
                    DropdownMenuItem(text = { Text("关闭定时") }, onClick = { activity.setSleepTimer(0); sleeping.value = false; menu.value = null })
                }
            }
        }
        Row {
            TextButton(onClick = { showDetailsPage.value = true }) { singletons.songInfoTextAlt() }
            // The cover search needs a current song id, which its save step uses.
            if (activity.queueCurrentId != null) TextButton(onClick = { menu.value = "cover" }) { singletons.searchCoverText() }
            // The system's own output switcher where there is one, else the app's list of routes.
            TextButton(onClick = { if (!runCatching { openSystemPlaybackOutput(activity) }.getOrDefault(false)) menu.value = "output" }) {
                // If the system switcher opens, the app's picker stays closed. A false result or a
                // thrown exception opens the app's picker instead.
                PlaybackOutputPickerSingletons.outputPickerTitle()
            }
        }
        if (menu.value == "output") PlaybackOutputPicker { menu.value = null }
        // Copied into a local val so that the null check below lets the dialog use it as non-null.
        val coverId = activity.queueCurrentId
        if (menu.value == "cover" && coverId != null) {
            // Looked up only while the dialog is open: the sheet recomposes with each progress tick.
            val coverLocal = activity.tracks.firstOrNull { it.id == coverId }
            // The song may be local or remote. Whichever list holds the id supplies the album and
            // artist fallbacks.
            val coverRemote = activity.remoteTracks.firstOrNull { it.id == coverId }
            CoverSearchDialog(
                title = activity.audioInfo?.title ?: current?.title.orEmpty(),
                // The song's own tags stand in for what the metadata reader leaves out, as the title does.
                keywords = listOfNotNull(activity.audioInfo?.album ?: coverLocal?.album ?: coverRemote?.album,
                    activity.audioInfo?.artist ?: coverLocal?.artist ?: coverRemote?.artist).joinToString(" "),
                backgroundColor = surface, textColor = primary, progressColor = border, accentColor = accent,
                close = { menu.value = null },
                save = SearchedCoverSaver(SaveSearchedCoverFunction(activity), coverId)::invoke,
            )
        }
        // The reset button shows only while the speed differs from 1.
        if (activity.currentPlaybackSpeed != 1f) {
            TextButton(onClick = { activity.setPlaybackSpeed(1f) }, content = singletons.restorePlaybackSpeedButtonText)
        }
    }
}

// The queue: the song playing, then the ones to come, which can be moved, removed or cleared.
@Composable
internal fun QueuePage(activity: MainActivity) {
    val singletons = MainActivitySingletons
    // This is -1 when the current song is not in the queue. Then drop(0) lists the whole queue,
    // and getOrNull below shows no current title.
    val currentIndex = activity.queue.indexOfFirst { it.id == activity.queueCurrentId }
    val upcoming = activity.queue.drop(currentIndex + 1)
    // Lookups by id for the row content, built once per composition of the page instead of
    // searching both lists for every row.
    val localById = activity.tracks.associateBy(LocalTrack::id)
    val remoteById = activity.remoteTracks.associateBy(RemoteTrack::id)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 48.dp)) {
        activity.queue.getOrNull(currentIndex)?.let { Text(it.title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f))
            TextButton(onClick = activity::clearUpcomingQueue, content = singletons.clearQueueButton)
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // Song ids are the keys, so they must be distinct within upcoming. The index counts
            // from the first upcoming song, not from the start of the queue.
            itemsIndexed(upcoming, key = { _, song -> song.id }) { index, song ->
                // A swipe towards the start takes the song out of the queue.
                val swipe = androidx.compose.material3.rememberSwipeToDismissBoxState(confirmValueChange = QueueSwipeToDismiss(activity::removeQueueSong, song))
                // The error-colored background shows under the row while it is swiped, and swiping
                // from start to end is turned off.
                androidx.compose.material3.SwipeToDismissBox(swipe, backgroundContent = {
                    Box(Modifier.fillMaxSize().background(themeError))
                }, enableDismissFromStartToEnd = false) {
                Row(Modifier.fillMaxWidth().background(surface), verticalAlignment = Alignment.CenterVertically) {
                    // Cover, title and artist, with the handle that is dragged up to put the song first.
                    val actionsOpen = remember { mutableStateOf(false) }
                    Row(Modifier.weight(1f)) {
                        // The row content gets the same play, move and remove calls as the buttons
                        // beside it, together with the upcoming list.
                        QueueSongSwipeContent(localById, song, remoteById, emptyMap(), activity, activity::playQueueSong, actionsOpen,
                            activity::moveQueueSong, upcoming, activity::removeQueueSong)
                    }
                    // Moves by one in upcoming's numbering. On the first row this asks for -1, and
                    // on the last row the down button asks for upcoming.size.
                    TextButton(onClick = { activity.moveQueueSong(song.id, index - 1) }, content = singletons.moveUpArrow)
                    TextButton(onClick = { activity.moveQueueSong(song.id, index + 1) }, content = singletons.moveDownArrow)
                    TextButton(onClick = { activity.removeQueueSong(song.id) }) { singletons.removeText() }
                }
                }
            }
        }
    }
}

// The song-info page: a song's format, sample rate, bit depth, channels and bit rate, the current
// one's unless another is given, its tags where the file's info lacks them, and an SMB song's folder.
@Composable
internal fun DetailsPage(activity: MainActivity, info: AudioInfo? = activity.audioInfo, remote: RemoteTrack? = activity.playingRemoteResource, local: LocalTrack? = null) {
    // Format fields come from the shared parser of the info's source, which gets null when there
    // is no info.
    val fields = com.ixvavex.shared.sourceAudioFields(info?.source)
    // The folder row exists only for SMB songs and is built from their source and path.
    val folder = remote?.takeIf { it.smb }?.let { com.ixvavex.shared.smbAudioDirectory(it.source, it.path) }
    // The five format rows always show, in a fixed order, and the folder row is added after them
    // when there is one.
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 48.dp)) {
        MainActivitySingletons.songInfoText()
        // Same fallback order as elsewhere in this file: the file's info first, then the local
        // track, then the remote one.
        Text(info?.title ?: local?.title ?: remote?.title.orEmpty(), color = primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(listOfNotNull(info?.artist ?: local?.artist ?: remote?.artist, info?.album ?: local?.album ?: remote?.album).joinToString(" · "),
            color = secondary, fontSize = 15.sp)
        (listOf("格式" to fields.codec, "采样率" to fields.sampleRate, "位深" to fields.bitDepth, "声道" to fields.channels, "码率" to fields.bitrate) +
            listOfNotNull(folder?.let { "文件夹" to it }))
            .forEach { (label, value) -> Row { Text(label, color = secondary, modifier = Modifier.weight(1f)); Text(value, color = primary) } }
    }
}
