/*
 * Renders a form for an SMB server, browses its folders and offers streaming or downloading of the
 * files in them, with every field and listing kept in the shared `SmbUiState`. Pressing Connect or
 * a folder row runs `browse`, which loads a page with `listEntries` on the IO dispatcher and
 * pushes the page it replaces onto `state.history`. The back button and the on-screen back button
 * both call `backPage`, which restores the last saved page without a new request. Only one browse
 * job runs at a time: each new browse or back step cancels the job held in `browseTask`.
 */
package com.ixvavex.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun SmbScreen(
    state: SmbUiState,
    onSave: (SavedSmb) -> Unit,
    onRemove: (String) -> Unit,
    onStream: (SavedSmb, SmbEntry) -> Unit,
    onDownload: (SavedSmb, SmbEntry) -> Unit,
    onScan: () -> Unit,
    scanning: Boolean,
    scanStatus: String,
    modifier: Modifier = Modifier,
    activeSource: String? = null,
) {
    // True while a browse job is running; it disables the Connect button so that only one request
    // is started from there.
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val browseTask = remember { mutableStateOf<Job?>(null) }
    // System back is handled only while there is a page to return to; with empty history the event
    // passes through to the host.
    BackHandler(enabled = state.history.isNotEmpty()) { backPage(state, browseTask, { loading = it }) }
    fun browse(path: String) {
        // Cancelling first means a slow earlier listing can never overwrite the page of a later
        // click.
        browseTask.value?.cancel()
        browseTask.value = scope.launch {
            loading = true
            state.status = "正在连接 SMB…"
            try {
                val profile = state.profile()
                // Browsing works only for the server that is active on the devices page. A form
                // whose id differs fails here, and the catch below turns that into a status
                // message.
                if (profile.id != activeSource) throw IllegalStateException("请先在设备页启用此服务器")
                val page = withContext(Dispatchers.IO) { listEntries(profile, path) }
                // The old page is saved only when one is on screen and the path really changes.
                // The first connect and a reload of the same folder therefore add nothing to
                // history.
                if (state.entries.isNotEmpty() && state.current != path) state.history.add(state.current to state.entries)
                state.current = path
                state.entries = page
                state.status = "已连接 · ${page.size} 项"
            } catch (error: CancellationException) {
                // Cancellation is passed on unchanged, so a replaced job ends quietly instead of
                // showing a "connection failed" status.
                throw error
            } catch (error: Exception) {
                state.status = "连接失败：${error.localizedMessage ?: "未知错误"}"
            } finally {
                // A cancelled task leaves the loading flag to the task that replaced it
                if (coroutineContext[Job]?.isActive == true) loading = false
            }
        }
    }
    LazyColumn(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (state.profiles.isNotEmpty()) item {
            Text("已保存的 SMB 共享")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the saved profile that matches the active source is offered, so the row
                // holds at most one button per matching id.
                items(state.profiles.filter { it.id == activeSource }) { saved ->
                    TextButton(onClick = { state.select(saved); state.status = "连接信息已载入" }) { Text(saved.title) }
                }
            }
        }
        item { OutlinedTextField(value = state.host, onValueChange = { state.host = it }, label = { Text("服务器地址") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = state.port, onValueChange = { state.port = it }, label = { Text("端口") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = state.share, onValueChange = { state.share = it }, label = { Text("共享名称") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = state.root, onValueChange = { state.root = it }, label = { Text("目录") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = state.domain, onValueChange = { state.domain = it }, label = { Text("域") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = state.user, onValueChange = { state.user = it }, label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = state.password, onValueChange = { state.password = it }, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // `state.profile()` can throw on invalid input, such as a bad port. The error text
                // is shown as the status instead of crashing the click handler.
                Button(onClick = { try { browse(state.profile().root) } catch (error: Exception) { state.status = error.localizedMessage ?: "配置无效" } }, enabled = !loading && state.host.isNotBlank() && state.share.isNotBlank()) { Text("连接") }
                // Save is enabled only when the form builds a profile whose id equals the active
                // source. A form that fails to build counts as not matching.
                TextButton(onClick = { try { onSave(state.profile()); state.status = "连接信息已保存" } catch (error: Exception) { state.status = error.localizedMessage ?: "配置无效" } }, enabled = runCatching { state.profile().id == activeSource }.getOrDefault(false) && activeSource != null) { Text("保存") }
            }
        }
        // The remove option appears only when the current form matches a stored profile by id.
        if (state.profiles.any { it.id == runCatching { state.profile().id }.getOrNull() }) item {
            // After removal the form is reset to an empty profile on port 445, so this item and
            // the scan button disappear on the next recomposition.
            TextButton(onClick = { onRemove(state.profile().id); state.select(SavedSmb("", 445, "", "", "", "", "")) }, enabled = !scanning) { Text("移除保存连接") }
        }
        item { Text(state.status) }
        item {
            TextButton(onClick = onScan, enabled = !scanning && state.profiles.any { it.id == runCatching { state.profile().id }.getOrNull() }) { Text(if (scanning) "正在扫描" else "扫描音乐库") }
            if (scanStatus.isNotEmpty()) Text(scanStatus)
        }
        if (state.downloading) item {
                    // With a known size this is a percentage: 512000 of 1024000 bytes gives 50.
                    // With an unknown size it is a count in KiB: 2048000 bytes gives 2000.
                    val percent = if (state.totalBytes > 0) state.downloadedBytes * 100 / state.totalBytes else state.downloadedBytes / 1024
                    Text("正在下载 · ${if (state.totalBytes > 0) "$percent%" else "$percent KiB"}")
                    // A known total drives a determinate bar; otherwise the bar runs without a
                    // fixed value.
                    if (state.totalBytes > 0) LinearProgressIndicator({ state.downloadedBytes.toFloat() / state.totalBytes }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                }
        if (state.current.isNotEmpty()) item {
            Row {
                if (state.history.isNotEmpty()) TextButton(onClick = { backPage(state, browseTask, { loading = it }) }) { Text("上一页") }
                Text(state.current, maxLines = 2)
            }
        }
        // Lazy list keys must be unique, so no two entries on one page may share a path.
        items(state.entries, key = { it.path }) { entry ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // Folders open in place through `browse`. Files go to `onStream`, and a failure
                // from building the profile or from the callback appears as the status.
                TextButton(onClick = { if (entry.directory) browse(entry.path) else runCatching { onStream(state.profile(), entry) }.onFailure { state.status = it.localizedMessage ?: "播放失败" } }, modifier = Modifier.weight(1f)) {
                    Column {
                        Text(entry.name, maxLines = 1, softWrap = false)
                        Text(listOfNotNull("📁".takeIf { entry.directory }, entry.path).joinToString(" "), maxLines = 1)
                    }
                }
                if (!entry.directory) TextButton(onClick = { runCatching { onDownload(state.profile(), entry) }.onFailure { state.status = it.localizedMessage ?: "下载失败" } }) { Text("下载") }
            }
        }
    }
}

/**
 * Restores the previous page from memory and cancels any browse in flight. Loading is cleared here
 * because a cancelled job leaves that flag untouched. With empty history it returns after the
 * cancel and the reset, and the current page stays.
 */
private fun backPage(state: SmbUiState, browseTask: MutableState<Job?>, changeLoading: (Boolean) -> Unit) {
    browseTask.value?.cancel()
    changeLoading(false)
    val previous = state.history.removeLastOrNull() ?: return
    state.current = previous.first
    state.entries = previous.second
    // The count comes from the restored entries, because no network request is made.
    state.status = "已连接 · ${state.entries.size} 项"
}
