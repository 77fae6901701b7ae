package com.ixvavex.android

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The device page: this device's name, and the folders it has let the app read, opened one level
// at a time with their sub-folders and audio files.
@Composable
internal fun DeviceSourcesScreen(activity: MainActivity, deviceDetail: MutableState<Boolean>, openDetail: () -> Unit) {
    val singletons = DeviceSourcesScreenSingletons
    val prefs = remember { activity.getSharedPreferences("device", 0) }
    val name = remember { mutableStateOf(prefs.getString("name", null) ?: Build.MODEL) }
    val editing = remember { mutableStateOf(false) }
    // The open folder and the folders above it, which back returns to one at a time.
    val trail = remember { mutableStateListOf<DeviceLocalFolder>() }
    val opened = remember { mutableStateOf<DeviceLocalFolder?>(null) }
    BackHandler(enabled = trail.isNotEmpty() && opened.value != null) { opened.value = trail.removeAt(trail.lastIndex) }
    val dav = remember { mutableStateOf(false) }
    val smb = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    val switchFailed = remember { mutableStateOf(false) }
    val server = remember { mutableStateOf<String?>(null) }
    server.value?.let { return ServerDetailScreen(activity, it) { server.value = null } }
    if (adding.value) return AddServerScreen(activity) { adding.value = false }
    if (switchFailed.value) AlertDialog(
        onDismissRequest = { switchFailed.value = false },
        title = singletons.switchFailedTitle,
        confirmButton = { TextButton(onClick = { switchFailed.value = false }, content = singletons.gotItButtonText) },
    )
    LaunchedEffect(deviceDetail.value) { if (!deviceDetail.value) { opened.value = null; trail.clear(); dav.value = false; smb.value = false } }
    // The NAS state and what acts on it, for the WebDAV and SMB screens and the saved servers.
    val nas = NasDeviceActions(
        activity.davState, activity.webDavCredentials, activity.smbState, activity.smbCredentials, activity.activeNas,
        scanning = activity.scanState.value != null,
        scanStatus = activity.scanState.value?.let { (done, total) -> "$done/$total" }.orEmpty(),
        onActivateNas = ActivateNasRef(activity), onSaveDav = SaveNasWebDavRef(activity), onSaveSmb = SaveNasSmbRef(activity),
        streamRemote = StreamRemoteRef(activity),
        playRemote = { _, entry -> activity.playCatalog(RemoteTrack(activity.activeNas.orEmpty(), entry.url, entry.name, false)) },
        streamSmb = StreamSmbRef(activity), downloadSmb = { profile, entry -> activity.downloadSmb(profile, entry) },
        scanDav = ScanDavRef(activity), scanSmb = ScanSmbRef(activity), removeRemoteSource = RemoveRemoteSourceRef(activity),
        downloads = activity.downloads,
    )
    if (smb.value) return SmbScreen(
        state = nas.smbState,
        onSave = { nas.onSaveSmb(it.title, it) },
        onRemove = { id -> nas.smbCredentials.remove(id); nas.smbState.profiles.removeAll { it.id == id } },
        onStream = nas.streamSmb,
        onDownload = nas.downloadSmb,
        onScan = nas.scanSmb,
        scanning = nas.scanning,
        scanStatus = nas.scanStatus,
        activeSource = nas.activeNas,
    )
    if (dav.value) return WebDavScreen(
        state = nas.davState,
        onConnected = { url, user, password -> nas.onSaveDav(url, SavedWebDav(url, user, password)) },
        onRemove = { url -> nas.credentials.remove(url); nas.davState.profiles.removeAll { it.url == url } },
        onStream = nas.streamRemote,
        onPlay = nas.playRemote,
        onScan = nas.scanDav,
        scanning = nas.scanning,
        scanStatus = nas.scanStatus,
        connectedUrl = nas.activeNas,
    )
    val folders by produceState(emptyList<DeviceLocalFolder>(), activity.tracks.size) { value = withContext(Dispatchers.IO) { LocalFoldersLoader(activity)() } }
    val folder = opened.value
    val contents by produceState<Result<DeviceLocalContents>?>(null, folder) {
        value = folder?.let { withContext(Dispatchers.IO) { activity.contentResolver.readDeviceLocalContentsResult(it.uri) } }
    }
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name.value, color = primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = { editing.value = true }) { singletons.editDeviceNameText() }
            }
        }
        if (folder == null) {
            item { TextButton(onClick = { dav.value = true; openDetail() }) { Text("WebDAV", color = accent) } }
            item { TextButton(onClick = { smb.value = true; openDetail() }) { Text("SMB", color = accent) } }
            item { TextButton(onClick = { adding.value = true }) { Text("添加服务器", color = accent) } }
            // The saved servers; the active one is where browsing, scans and playback go.
            items(activity.davState.profiles.map { it.url to it.url } + activity.smbState.profiles.map { it.id to it.title }, key = { it.first }) { (id, title) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = if (id == activity.activeNas) accent else primary, maxLines = 1,
                        modifier = Modifier.weight(1f).clickable { server.value = id }.padding(vertical = 8.dp))
                    if (id != activity.activeNas) TextButton(onClick = {
                        runCatching { nas.onActivateNas(id) }.onFailure { switchFailed.value = true }
                    }) { Text("启用") }
                    TextButton(onClick = { nas.removeRemoteSource(id) }) { Text("移除") }
                }
            }
            items(folders, key = { it.key }) { item ->
                Column(Modifier.fillMaxWidth().clickable { opened.value = item; openDetail() }.padding(vertical = 8.dp)) {
                    Text(item.name, color = primary, fontSize = 16.sp)
                    Text(item.location, color = secondary, fontSize = 13.sp)
                }
            }
        } else {
            item { Text(folder.name, color = accent, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp)) }
            contents?.onSuccess { result ->
                items(result.folders, key = { it.key }) { child ->
                    Text(child.name, color = primary, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable { trail.add(folder); opened.value = child }.padding(vertical = 8.dp))
                }
                item { Text("${result.fileKeys.size} 个文件", color = secondary, fontSize = 13.sp) }
            }?.onFailure { item { Text(it.message ?: "目录不可读取", color = themeError) } }
        }
    }
    if (editing.value) {
        val text = remember { mutableStateOf(name.value) }
        AlertDialog(
            onDismissRequest = { editing.value = false },
            title = singletons.editDeviceNameText,
            text = { OutlinedTextField(text.value, { text.value = it }, label = singletons.displayNameLabel, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    name.value = text.value.trim().ifEmpty { Build.MODEL }
                    prefs.edit().putString("name", name.value).apply()
                    editing.value = false
                }, content = singletons.saveNameButtonText)
            },
            dismissButton = { TextButton(onClick = { editing.value = false }, content = singletons.cancelButtonText) },
        )
    }
}
