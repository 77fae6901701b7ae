/*
 * Renders a WebDAV browser as one lazy column with connection fields and saved servers, status and
 * scan controls, download progress, and the current folder's entries. Fields, folder, entries,
 * status and back history live in the caller's WebDavUiState, so they outlast this composition,
 * while the busy flag and the settings toggle are local. Listing and random-read checks run on a
 * remembered coroutine scope, with network work on the IO dispatcher. They only act when the
 * trimmed URL field equals connectedUrl. Playing, streaming, saving, removing and scanning are
 * handed to the caller's callbacks.
 */
package com.ixvavex.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun WebDavScreen(
    state: WebDavUiState,
    onConnected: (String, String, String) -> Unit,
    onRemove: (String) -> Unit,
    onStream: (DavEntry) -> Unit,
    onPlay: (WebDavClient, DavEntry) -> Unit,
    onScan: () -> Unit,
    scanning: Boolean,
    scanStatus: String,
    modifier: Modifier = Modifier,
    connectedUrl: String? = null,
) {
    // Each of these delegates to a property of state, so reads and writes go straight to the
    // shared object rather than to local copies. Edits persist only as long as the caller keeps
    // passing the same object.
    var url by state::url
    var user by state::user
    var password by state::password
    var current by state::current
    var entries by state::entries
    var status by state::status
    // The local busy flag disables the open, refresh and connect buttons while a listing or read
    // runs. It starts false again whenever this composable re-enters composition.
    var loading by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Holds the latest listing job so that a new browse or a back press can cancel one still in
    // flight. checkRead jobs are never stored here.
    var browseTask by remember { mutableStateOf<Job?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current

    // Undoes one step. It first stops any pending listing and clears the busy flag, then closes
    // the settings panel if it is open. Only otherwise does it restore the folder and entries
    // saved by the last successful move into a subfolder. With empty history it changes nothing
    // further.
    fun backPage() {
        browseTask?.cancel()
        loading = false
        if (showSettings) {
            showSettings = false
            return
        }
        val previous = state.history.removeLastOrNull() ?: return
        current = previous.first
        entries = previous.second
        status = "已连接 · ${entries.size} 项"
    }

    // The system back gesture is intercepted only when backPage has something to undo; otherwise
    // it passes through to the host.
    BackHandler(enabled = showSettings || state.history.isNotEmpty(), onBack = ::backPage)

    // Lists target on the enabled server and makes it the current folder, and fresh=true discards
    // history. The guard refuses when the edited URL no longer matches connectedUrl, which leaves
    // the folder and entries unchanged and only sets a warning.
    fun browse(target: String, fresh: Boolean = false) {
        if (url.trim() != connectedUrl) {
            status = "请先在设备页启用此服务器"
            return
        }
        keyboard?.hide()
        browseTask?.cancel()
        // Cancelling first means only the newest request writes results. A stale listing that
        // finishes late is cancelled when withContext returns, so it never overwrites the folder.
        browseTask = scope.launch {
            loading = true
            status = "正在连接…"
            try {
                val nextEntries = withContext(Dispatchers.IO) {
                    WebDavClient(url, user, password).list(target)
                }
                // History changes only after a listing succeeds, so a failed browse leaves folder
                // and history as they were. Refreshing the same folder pushes nothing, and a first
                // or fresh connection starts a fresh history.
                if (fresh || current.isEmpty()) {
                    state.history.clear()
                } else if (current != target) {
                    // For example, browsing /a and then /a/b pushes the pair of /a and its
                    // entries, while refreshing /a/b afterwards pushes nothing.
                    state.history.add(current to entries)
                }
                current = target
                entries = nextEntries
                status = "已连接 · ${nextEntries.size} 项"
                showSettings = false
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // a failure message.
                throw error
            } catch (error: Exception) {
                // Any other error, including one from the client constructor, becomes a status
                // message containing the failure word that the status item colours red.
                status = "连接失败：${error.localizedMessage ?: "未知错误"}"
            } finally {
                // A newer browse may already own the loading flag after cancelling this one.
                if (currentCoroutineContext()[Job]?.isActive == true) {
                    loading = false
                }
            }
        }
    }

    // Runs checkRandomRead on a file from the enabled server and reports the number of bytes
    // returned. It silently does nothing when the URL field differs from connectedUrl, and unlike
    // browse it is not cancelled by later requests.
    fun checkRead(target: String) {
        if (url.trim() != connectedUrl) {
            return
        }
        scope.launch {
            loading = true
            status = "正在检查随机读取…"
            try {
                val bytes = withContext(Dispatchers.IO) {
                    WebDavClient(url, user, password).checkRandomRead(target)
                }
                status = "随机读取成功 · ${bytes.size} 字节"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status = "读取失败：${error.localizedMessage ?: "未知错误"}"
            } finally {
                loading = false
            }
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The settings toggle only appears once a folder is open; before that, the settings
        // section is always shown.
        if (current.isNotEmpty()) {
            item {
                TextButton(onClick = { showSettings = !showSettings }) {
                    Text(if (showSettings) "收起连接设置" else "连接设置")
                }
            }
        }

        // Connection settings show while nothing is browsed or when toggled open. A successful
        // browse hides them again.
        if (current.isEmpty() || showSettings) {
        if (state.profiles.isNotEmpty()) {
            item {
                Text(text = "已保存的服务器")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only profiles whose URL equals connectedUrl are offered here.
                    items(state.profiles.filter { it.url == connectedUrl }) {
                        // Picking a profile copies its credentials into the fields and empties
                        // current. The next browse therefore starts a fresh history.
                        profile ->
                        Button(
                            onClick = {
                                url = profile.url
                                user = profile.user
                                password = profile.password
                                current = ""
                                entries = emptyList()
                                state.history.clear()
                            },
                            colors = if (profile.url == url) {
                                // A filled button marks the profile whose URL equals the URL
                                // field; the others are outlined.
                                ButtonDefaults.buttonColors()
                            } else {
                                ButtonDefaults.outlinedButtonColors()
                            },
                            modifier = Modifier.height(42.dp),
                        ) {
                            Text(profile.url)
                        }
                    }
                }
                // Forgetting hands the URL to onRemove and then clears every field, the folder and
                // the history. It is disabled while a scan runs.
                if (state.profiles.any { it.url == url }) {
                    TextButton(
                        enabled = !scanning,
                        onClick = {
                            onRemove(url)
                            url = ""
                            user = ""
                            password = ""
                            current = ""
                            entries = emptyList()
                            state.history.clear()
                        },
                    ) {
                        Text("忘记当前服务器")
                    }
                }
            }
        }

        item { HorizontalDivider() }

        item {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("WebDAV 地址") },
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("用户名（可选）") },
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码（可选）") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Connect always starts a fresh history at the trimmed root URL. browse itself
                // still rejects it unless that URL matches connectedUrl.
                Button(
                    enabled = !loading && url.isNotBlank(),
                    onClick = {
                        browse(url.trim(), fresh = true)
                    },
                ) {
                    Text("连接并显示文件夹")
                }
                TextButton(
                    enabled = url.trim() == connectedUrl,
                    onClick = {
                        status = try {
                            WebDavClient(url.trim(), user, password)
                            onConnected(url.trim(), user, password)
                            "连接信息已保存"
                        } catch (error: Exception) {
                            error.localizedMessage ?: "地址无效"
                        }
                    },
                ) {
                    Text("仅测试")
                }
            }
        }
        }

        if (status.isNotEmpty()) {
            item {
                Text(
                    text = status,
                    color = if (status.contains("失败")) {
                        Color(0xFFEF6464)
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }

        item {
            TextButton(
                enabled = !scanning && state.profiles.any { it.url == url.trim() },
                onClick = onScan,
            ) {
                Text(if (scanning) "正在扫描" else "扫描音乐库")
            }
        }

        if (scanStatus.isNotEmpty()) {
            item {
                Text(text = scanStatus)
            }
        }

        if (state.downloading) {
            item {
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // With a known size, the label shows a whole percent: 300 of 1200 bytes gives
                    // 300 * 100 / 1200 = 25%. With a size of zero or less, it shows the downloaded
                    // KiB with an indeterminate bar.
                    val label = if (state.totalBytes > 0) {
                        "正在下载 · ${(state.downloadedBytes * 100 / state.totalBytes)}%"
                    } else {
                        "正在下载 · ${(state.downloadedBytes / 1024)} KiB"
                    }
                    Text(text = label)
                    if (state.totalBytes > 0) {
                        LinearProgressIndicator(
                            progress = {
                                state.downloadedBytes.toFloat() /
                                    state.totalBytes.toFloat()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }

        if (current.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = "文件夹",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(
                        enabled = !loading,
                        onClick = { browse(current) },
                    ) {
                        Text("刷新")
                    }
                }
                Text(
                    text = current,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This is the same undo as the system back gesture, shown only when there is a
                // previous folder to return to.
                if (state.history.isNotEmpty()) {
                    TextButton(onClick = ::backPage) {
                        Text("返回上一级")
                    }
                }
                Text(
                    text = "${entries.size} 项",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Entries are keyed by URL, so URLs must be unique within a listing. The key also keeps
        // each row's actionsOpen flag attached to its entry across refreshes.
        items(entries, key = { it.url }) { entry ->
            var actionsOpen by remember { mutableStateOf(false) }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val display = if (entry.directory) {
                    entry.name
                } else {
                    entry.name
                }
                Text(
                    text = (if (entry.directory) "📁 " else "🎵 ") + display,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                if (entry.directory) {
                    TextButton(
                        enabled = !loading,
                        onClick = { browse(entry.url) },
                    ) {
                        Text("打开")
                    }
                } else {
                    // The listing came from the enabled server (browse checks it), not from what the fields hold now.
                    TextButton(onClick = { state.profiles.firstOrNull { it.url == connectedUrl }?.let { onPlay(client(it), entry) } }) {
                        Text("播放")
                    }
                    TextButton(onClick = { actionsOpen = !actionsOpen }) {
                        Text("更多")
                    }
                }
            }
            // The extra actions row stays open until it is toggled again. Streaming hands the
            // entry to onStream, while the check runs checkRead on the entry's URL.
            if (actionsOpen && !entry.directory) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { onStream(entry) }) {
                        Text("边下边播")
                    }
                    TextButton(
                        enabled = !loading,
                        onClick = { checkRead(entry.url) },
                    ) {
                        Text("检查随机读取")
                    }
                }
            }
        }
    }
}
