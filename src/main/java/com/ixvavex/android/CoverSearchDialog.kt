/*
 * Shows a full-screen dialog that searches online for cover art, downloads a preview for each hit
 * and passes the chosen image's bytes to the caller's save callback. Submitting takes a snapshot
 * of the trimmed query and increments a counter. A LaunchedEffect keyed on that counter runs the
 * lookup and the preview downloads on the IO dispatcher and fills a shared result list. Tapping a
 * row selects a candidate together with its bytes, and the save button launches save in the
 * composition's coroutine scope. While a save runs, searching, editing, selecting and closing are
 * disabled, and a successful save closes the dialog.
 */
package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Colours come from the caller. close dismisses without saving. save receives the selected
 * preview's raw bytes and may throw, in which case its message is shown and the dialog stays open.
 */
@Composable
internal fun CoverSearchDialog(
    title: String,
    keywords: String,
    backgroundColor: Color,
    textColor: Color,
    progressColor: Color,
    accentColor: Color,
    close: () -> Unit,
    save: suspend (ByteArray) -> Unit,
) {
    // Starts from the caller's keywords so the field is prefilled, but nothing is searched until
    // the user submits.
    var query by remember { mutableStateOf(keywords) }
    // Holds the trimmed query as it was at submit time, so editing the field during a search does
    // not change what that search looks up.
    var submissionSequence by remember { mutableStateOf("") }
    // Counter of requested searches. 0 means no search has been requested yet, and each submit
    // increments it, which restarts the effect below.
    var searchSequence by remember { mutableIntStateOf(0) }
    var isSearching by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("") }
    // The selection pairs the candidate with its already downloaded preview bytes, so saving needs
    // no second download.
    var selectedResult by remember { mutableStateOf<Pair<OnlineArtwork.Candidate, ByteArray>?>(null) }
    val results = remember { mutableStateListOf<Pair<OnlineArtwork.Candidate, ByteArray>>() }
    val scope = rememberCoroutineScope()
    // Because the effect is keyed on the counter, a new submit cancels the running search before
    // starting the next one. If searches 1 and 2 are submitted in quick succession, only search 2
    // keeps adding rows.
    LaunchedEffect(searchSequence) {
        val requestedSearch = searchSequence
        if (requestedSearch == 0) return@LaunchedEffect
        try {
            val candidates = withContext(Dispatchers.IO) { searchCandidates(mutableStateOf(submissionSequence)) }
            var downloadFailed = false
            // Previews download one at a time, and each success is appended at once, so rows
            // appear as they arrive. A null preview is skipped, and a thrown error is only
            // recorded, so it does not stop the loop.
            candidates.forEach { candidate ->
                try {
                    val data = withContext(Dispatchers.IO) { loadCoverPreview(candidate) }
                    if (data != null) results += candidate to data
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown rather than counted as a failed download, so a
                    // superseded search stops instead of appending stale rows.
                    throw cancelled
                } catch (error: Exception) {
                    downloadFailed = true
                }
            }
            // A message is set only when nothing loaded: a retry prompt if some download failed,
            // otherwise a hint to try other keywords. With three candidates where one loads, no
            // message is shown.
            if (results.isEmpty()) {
                statusMessage = if (downloadFailed) "封面加载失败，请重试" else "未找到封面，请换个关键词"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failure of the candidate lookup itself ends up here and shows a prompt to check
            // the network and retry.
            statusMessage = "搜索失败，请检查网络后重试"
        } finally {
            // Only the most recent search clears the loading indicator
            if (searchSequence == requestedSearch) isSearching = false
        }
    }
    // Back presses and outside taps do nothing while a save is in progress, so the dialog cannot
    // be dismissed mid-save.
    Dialog(onDismissRequest = { if (!isSaving) close() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        ApplyDialogSystemBarAppearance()
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        // Blank queries are ignored, and so is any submit during a save. Selection, results and
        // status are reset before the counter is incremented, so the new search starts from an
        // empty list. isSearching is set here because the effect only ever clears it.
        val submit = {
            if (query.isNotBlank() && !isSaving) {
                focusManager.clearFocus()
                keyboardController?.hide()
                selectedResult = null
                results.clear()
                statusMessage = ""
                submissionSequence = query.trim()
                searchSequence += 1
                isSearching = true
            }
        }
        // Tapping the backdrop closes the dialog unless a save is running. Keying pointerInput on
        // isSaving restarts the detector whenever that flag changes.
        Box(Modifier.fillMaxSize().background(backgroundColor).pointerInput(isSaving) { detectTapGestures(onTap = { if (!isSaving) close() }) }, contentAlignment = Alignment.TopCenter) {
            // Taps on the content itself don't reach the backdrop's detector.
            Column(Modifier.widthIn(max = 560.dp).fillMaxSize().pointerInput(Unit) { detectTapGestures { } }.statusBarsPadding().navigationBarsPadding().imePadding().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ShapeButton(onClick = close, enabled = !isSaving) { ShapeWord(painterResource(R.drawable.bm_collapse), "关闭", tint = accentColor) }
                    Text("搜索封面", color = accentColor, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
                Text(title, color = textColor, maxLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Input is capped at 160 characters, so pasting 200 characters keeps only the
                    // first 160.
                    OutlinedTextField(value = query, onValueChange = { query = it.take(160) }, modifier = Modifier.weight(1f), enabled = !isSaving, label = { Text("关键词") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { submit() }), singleLine = true)
                    Button(onClick = submit, modifier = Modifier.heightIn(min = 48.dp), enabled = !isSaving && query.isNotBlank(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(brandPink), contentPadding = PaddingValues(0.dp)) { ShapeWord(painterResource(R.drawable.bm_cover_search), "搜索封面") }
                }
                // One bar serves both searching and saving.
                if (isSearching || isSaving) LinearProgressIndicator(Modifier.fillMaxWidth(), color = progressColor)
                if (statusMessage.isNotEmpty()) Text(statusMessage, color = textColor)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by candidate id, so ids must be unique within one result
                    // list, or LazyColumn rejects the duplicate key. The highlight compares Pairs,
                    // and ByteArray equality is by reference, so only the exact entry from this
                    // list matches the selection.
                    items(results, key = { it.first.id }) { (candidate, data) ->
                        Surface(Modifier.fillMaxWidth().border(2.dp, if (selectedResult == candidate to data) accentColor else progressColor, RoundedCornerShape(8.dp)).clickable(enabled = !isSaving) { selectedResult = candidate to data }, color = progressColor, shape = RoundedCornerShape(8.dp)) {
                            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The preview renders from the bytes already held in memory,
                                // cropped to a 64dp square.
                                AsyncImage(ImageRequest.Builder(LocalPlatformContext.current).data(data).crossfade(true).build(), candidate.title, Modifier.size(64.dp), contentScale = ContentScale.Crop)
                                Text("${candidate.title} – ${candidate.artist}", color = textColor)
                            }
                        }
                    }
                }
                // The selection's bytes are read at click time. isSaving is set before launching,
                // so every control locks at once.
                Button(onClick = {
                    val artwork = selectedResult?.second
                    if (artwork != null) {
                        isSaving = true
                        statusMessage = ""
                        // Runs in the composition's scope, so leaving the composition cancels the
                        // save. That cancellation is rethrown rather than reported as a failure.
                        scope.launch {
                            try {
                                save(artwork)
                                statusMessage = "原文件封面已写入"
                                close()
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (error: Exception) {
                                // Shows the exception's message, or a fallback if it has none, and
                                // resets isSaving so the user can retry or pick another result.
                                statusMessage = error.message ?: "封面写入失败"
                                isSaving = false
                            }
                        }
                    }
                }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).heightIn(min = 48.dp), enabled = !isSaving && selectedResult != null) { Text(if (isSaving) "正在写入原文件…" else "保存到原文件标签") }
            }
        }
    }
}
