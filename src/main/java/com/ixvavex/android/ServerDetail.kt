/*
 * Shows one saved WebDAV or SMB server as editable fields. The user can connect with those fields,
 * browse its folders, choose the music directory, play or download files, and save the result over
 * the saved server. The fields live in a draft that starts from the saved values. read, called
 * directly or through the connect action, lists the top folder using the draft and pushes it onto
 * a stack of FolderLevel entries. The row content receives the same stack, and back removes its
 * last level. A successful connection records the credentials it used in tested, and saving is
 * allowed only while those equal the draft and something differs from what was saved.
 */
package com.ixvavex.android

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a tap on a folder does besides opening it: nothing (null), choosing the music directory, or deleting. */
enum class ServerOperation { DELETE, DIRECTORY }

/** A server's connection settings, as the detail screen's fields hold them, in field order. */
data class ServerDetailCredentials(val values: List<String>)

/** The edits of the detail screen: the fields' values and the music directory they started with. */
data class ServerDetailDraft(val credentials: ServerDetailCredentials, val directory: String)

/** An opened folder: its title, entries, the storage identities from the top down to it, and its own. */
internal data class FolderLevel(val title: String, val items: List<ServerDetailEntry>, val path: List<String>, val id: String)

/** An entry with the path of the folder that holds it. */
internal data class ServerDetailStreamSelection(val parentPaths: List<String>, val item: ServerDetailEntry)

/**
 * Example: parents [a, a/b] and an entry b/c give [a, a/b, b/c], with the folder's own identity
 * last.
 */
internal fun buildServerDetailFolderPath(selection: ServerDetailStreamSelection): List<String> =
    selection.parentPaths + selection.item.storageIdentity

/** The storage identities down to the open folder; empty at the top. */
internal val SnapshotStateList<FolderLevel>.opaquePath: List<String> get() = lastOrNull()?.path.orEmpty()

/** The music directory, below the server's top folder, that opening `name` in the open folder chooses. */
internal fun selectedRemoteDirectory(parents: List<FolderLevel>, name: String): String? =
    name.takeIf { it.isNotBlank() }?.let { (parents.drop(1).map { level -> level.title } + it).joinToString("/") }

/** How the server addresses the entry: a WebDAV href or a path within the share. */
internal val ServerDetailEntry.storageIdentity: String get() = id

/**
 * Falls back to a fixed hint only when the exception carries no message.
 */
internal fun userFriendlyServerError(exception: Exception): String = exception.message ?: "请检查服务器地址、端口和权限。"

internal fun setMenu(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

internal fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

/**
 * Getters, so each read goes to the singleton object rather than a copy taken at load.
 */
internal val streamMenuText get() = ServerDetailScreenSingletons.streamMenuText
internal val downloadMenuText get() = ServerDetailScreenSingletons.downloadMenuText

@Composable
internal fun ServerDetailMoreIcon(tint: Color) = ShapeWord(painterResource(R.drawable.bm_more_vert), contentDescription = "更多", tint = tint)

/**
 * One tappable card. When enabled is false the whole row ignores taps but is still drawn.
 */
@Composable
internal fun ServerDetailRow(
    title: String, subtitle: String?, iconResId: Int, background: Color, border: Color, primaryText: Color,
    secondaryText: Color, accent: Color, enabled: Boolean, onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(background).border(1.dp, border, shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have no content description, so accessibility services read only the texts.
        Icon(painterResource(iconResId), contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = primaryText, fontSize = 16.sp, maxLines = 1)
            // The subtitle line is left out when it is null.
            subtitle?.let { Text(it, color = secondaryText, fontSize = 13.sp) }
        }
        Icon(painterResource(R.drawable.bm_chevron), contentDescription = null, tint = secondaryText, modifier = Modifier.size(18.dp))
    }
}

/**
 * Connects with the draft's settings (else the stored ones) and lists the server's top folder,
 * which becomes the first level; in picking mode the folders opened after it choose the music directory.
 */
internal fun read(
    keyboard: SoftwareKeyboardController?, focus: FocusManager, scope: CoroutineScope, operation: MutableState<ServerOperation?>,
    draft: MutableState<ServerDetailDraft?>, stored: MutableState<ServerDetailCredentials?>, error: MutableState<String?>,
    loading: MutableState<Boolean>, tested: MutableState<ServerDetailCredentials?>, onConnectionStatus: (String) -> Unit,
    parents: SnapshotStateList<FolderLevel>, list: suspend (List<String>, String) -> List<ServerDetailEntry>,
    directoryVerified: MutableState<Boolean>, directory: MutableState<String?>, id: String, name: String,
    pickDirectory: Boolean, restart: Boolean,
) {
    // Runs at once on the tap, before any credentials are checked.
    keyboard?.hide()
    focus.clearFocus(force = true)
    // Credentials are taken at tap time, so tested records what this attempt used even if the
    // fields change while it runs. With neither draft nor stored values, nothing happens at all.
    val credentials = draft.value?.credentials ?: stored.value ?: return
    scope.launch {
        // While true, this disables the connect and directory buttons. The finally block clears it
        // on both success and failure.
        loading.value = true
        error.value = null
        try {
            // Lists the top level with an empty path and the server's title.
            val items = readEntries(list, emptyList(), name)
            // With restart, the stack is emptied so the top folder becomes the only level. Without
            // it, a new top level is pushed over whatever is open.
            if (restart) parents.clear()
            parents.add(FolderLevel(title = name, items = items, path = emptyList(), id = id))
            // Recorded only on success, which is what the Save button's enabled check depends on.
            tested.value = credentials
            // Picking mode makes folder taps choose the directory. A plain connect clears any
            // earlier mode.
            operation.value = if (pickDirectory) ServerOperation.DIRECTORY else null
            // A new pick starts unverified, so the directory shows in the plain color.
            if (pickDirectory) directoryVerified.value = false
            onConnectionStatus("连接成功")
        } catch (exception: Exception) {
            // The same message goes both to the error line and to the status callback.
            error.value = userFriendlyServerError(exception)
            onConnectionStatus(userFriendlyServerError(exception))
        } finally {
            loading.value = false
        }
    }
}

// The fields of a saved server, in the order its profile is built from them again.
private fun serverFields(dav: SavedWebDav?, smb: SavedSmb?): List<ServerDetailField> = if (smb != null) listOf(
    ServerDetailField("服务器地址", smb.host),
    ServerDetailField("端口", smb.port.toString(), advanced = true, keyboard = KeyboardType.Number),
    ServerDetailField("共享名称", smb.share),
    ServerDetailField("域", smb.domain, advanced = true),
    ServerDetailField("用户名", smb.user),
    ServerDetailField("密码", smb.password, secret = true),
) else listOf(
    ServerDetailField("地址", dav?.url.orEmpty()),
    ServerDetailField("用户名", dav?.user.orEmpty()),
    ServerDetailField("密码", dav?.password.orEmpty(), secret = true),
)

/**
 * values follow the SMB field order: host, port, share, domain, user, password. Host, port, share
 * and domain are trimmed, while user and password stay as typed. The root loses leading and
 * trailing slashes, so /music/ becomes music. toInt throws on a non-numeric port, and save turns
 * that into its error message.
 */
private fun smbProfile(values: List<String>, root: String) =
    SavedSmb(values[0].trim(), values[1].trim().toInt(), values[2].trim(), root.trim('/'), values[3].trim(), values[4], values[5])

// The saved WebDAV server with the fields' address, account and the music directory's folders below the address.
private fun davProfile(saved: SavedWebDav?, values: List<String>, directory: String) =
    (saved ?: SavedWebDav("", "", "")).copy(url = davAddress(values, directory), user = values[1], password = values[2])

// A WebDAV address with the music directory's folders below it.
private fun davAddress(values: List<String>, directory: String): String =
    values[0].trim().let { if (it.endsWith('/')) it else "$it/" } +
        directory.split('/').filter { it.isNotEmpty() }.joinToString("") { Uri.encode(it) + "/" }

// A saved server's settings, folders and files: connect, browse, choose the music directory, play
// or download a file, and save the edits.
@Composable
internal fun ServerDetailScreen(activity: MainActivity, source: String, onBack: () -> Unit) {
    val singletons = ServerDetailScreenSingletons
    // Looked up once by source, matched against the WebDAV URL and the SMB id. When both match,
    // SMB takes precedence in every later check.
    val dav = remember { activity.webDavCredentials.all().firstOrNull { it.url == source } }
    val smb = remember { activity.smbCredentials.all().firstOrNull { it.id == source } }
    val fields = remember { serverFields(dav, smb) }
    // The baseline for the edit checks: the field values as saved plus the SMB root. A WebDAV
    // server starts with an empty directory.
    val saved = remember { ServerDetailDraft(ServerDetailCredentials(fields.map { it.value }), smb?.root.orEmpty()) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val operation = remember { mutableStateOf<ServerOperation?>(null) }
    // Draft and stored start equal, so nothing counts as edited at first.
    val draft = remember { mutableStateOf<ServerDetailDraft?>(saved) }
    val stored = remember { mutableStateOf<ServerDetailCredentials?>(saved.credentials) }
    // Null until a connection succeeds.
    val tested = remember { mutableStateOf<ServerDetailCredentials?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // The stack of opened folders, where index 0 is the server's top folder.
    val parents = remember { mutableStateListOf<FolderLevel>() }
    val directoryVerified = remember { mutableStateOf(false) }
    // Null until a directory is picked during this visit. chosen below falls back to the saved
    // directory.
    val directory = remember { mutableStateOf<String?>(null) }
    val advanced = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }
    // Folders are listed with the fields as they stand; files play and download through the saved server,
    // once it is the active one, as the WebDAV and SMB screens ask.
    fun active(action: () -> Unit): () -> Unit = { if (activity.activeNas == source) action() else activity.setError("请先在设备页启用此服务器") }
    // Uses the draft as it is when called, not as it was when this lambda was made. The second
    // argument is ignored.
    val list: suspend (List<String>, String) -> List<ServerDetailEntry> = { path, _ ->
        val values = (draft.value ?: saved).credentials.values
        withContext(Dispatchers.IO) {
            // SMB lists relative to the share with an empty root, so browsing is not limited to
            // the chosen directory. The top level uses an empty path.
            if (smb != null) listEntries(smbProfile(values, ""), path.lastOrNull().orEmpty()).map { entry ->
                ServerDetailEntry(entry.path, entry.name, entry.directory,
                    stream = active { activity.streamSmb(smb, entry) }, download = active { activity.downloadSmb(smb, entry) })
            } else {
                // WebDAV lists from the bare address with no directory appended, and the top level
                // lists that address itself.
                val profile = davProfile(dav, values, "")
                client(profile).list(path.lastOrNull() ?: profile.url).map { entry ->
                    val track = RemoteTrack(source, entry.url, entry.name, false)
                    // Entries carry their URL as id. Play and download go through active, which
                    // checks at tap time that this server is the active one.
                    ServerDetailEntry(entry.url, entry.name, entry.directory,
                        stream = active { activity.playCatalog(track) }, download = active { activity.downloadCatalog(track) })
                }
            }
        }
    }
    val title = smb?.title ?: source
    val onStatus: (String) -> Unit = { status.value = it }
    val connect = ServerDetailConnectAction(ServerDetailEntry(source, title, true), keyboard, focus, scope, operation, draft, stored,
        error, loading, tested, onStatus, parents, list, directoryVerified, directory)
    // Same value the save step uses.
    val chosen = directory.value ?: saved.directory
    // Compares the field lists by value. Picking a directory and then going back to the saved one
    // counts as unedited.
    val edited = draft.value?.credentials != stored.value || chosen != saved.directory
    fun back() {
        when {
            // Back first closes the open folder. In picking mode the directory is rebuilt from the
            // levels left below the top, so [top, Music, Rock] becomes Music. The top level itself
            // is never removed here; only at that level does back ask to discard edits or leave.
            parents.size > 1 -> {
                parents.removeAt(parents.lastIndex)
                if (operation.value == ServerOperation.DIRECTORY) directory.value = parents.drop(1).joinToString("/") { it.title }
            }
            edited -> discard.value = true
            else -> onBack()
        }
    }
    // System back runs the same steps as the on-screen back button.
    BackHandler { back() }
    fun save() {
        // Nothing is saved when there is no draft.
        val values = draft.value?.credentials?.values ?: return
        runCatching {
            if (smb != null) smbProfile(values, chosen).also { if (it.id != source) activity.removeRemoteSource(source); activity.saveNas(title, it) }
            else davProfile(dav, values, chosen)
                .also { if (it.url != source) activity.removeRemoteSource(source); activity.saveNas(it.url, it) }
        }.onSuccess { onBack() }.onFailure { error.value = "端口无效" }
    }
    val colors = MaterialTheme.colorScheme
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShapeButton(onClick = ::back) { ShapeWord(painterResource(R.drawable.bm_collapse), contentDescription = "返回", tint = serverText) }
                Text(title, color = serverText, fontSize = 18.sp, maxLines = 1, modifier = Modifier.weight(1f))
            }
        }
        // Advanced fields are skipped unless shown, but index still counts every field, so each
        // text field writes to its own slot in the values.
        fields.forEachIndexed { index, field ->
            if (!field.advanced || advanced.value) item {
                // Each edit copies the list and replaces one slot, so the draft holds a new list
                // and the edited check sees the change.
                OutlinedTextField(
                    value = draft.value?.credentials?.values?.get(index) ?: field.value,
                    onValueChange = { text ->
                        val current = draft.value ?: saved
                        draft.value = current.copy(credentials = ServerDetailCredentials(current.credentials.values.toMutableList().also { it[index] = text }))
                    },
                    label = { Text(field.label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = if (field.secret) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = field.keyboard),
                )
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { advanced.value = !advanced.value }) { Text(if (advanced.value) "收起高级设置" else "高级设置") }
                Button(enabled = !loading.value, onClick = connect) { Text("连接") }
                // Picking reconnects from scratch, with pickDirectory and restart both set to
                // true.
                TextButton(enabled = !loading.value, onClick = {
                    read(keyboard, focus, scope, operation, draft, stored, error, loading, tested, onStatus, parents, list,
                        directoryVerified, directory, source, title, true, true)
                }) { Text("选择音乐目录") }
                // Save needs an edit and a successful connection made with exactly the current
                // fields. Typing after connecting disables it until the next successful connect.
                TextButton(enabled = edited && tested.value == draft.value?.credentials, onClick = ::save) { Text("保存") }
            }
            singletons.directoryRow {
                // The accent color marks a directory that has been verified.
                Text("音乐目录：/$chosen", color = if (directoryVerified.value) serverAccent else serverSecondary)
            }
            status.value?.let { Text(it, color = serverSecondary) }
            error.value?.let {
                Text(it, color = themeError)
                // Retry runs the same connect action as the main button.
                TextButton(onClick = connect, content = singletons.retryButtonText)
            }
        }
        if (loading.value) item(content = singletons.loadingIndicator)
        // Only the deepest open folder is listed.
        parents.lastOrNull()?.let { level ->
            item { Text(level.title, color = serverAccent, fontSize = 16.sp) }
            val row = ServerDetailItemContent(
                level.items, colors, serverSecondary.copy(alpha = 0.3f), serverText, serverSecondary, keyboard, focus, scope, list, onStatus,
                RoundedCornerShape(12.dp), loading, operation, draft, stored, error, tested, parents, directoryVerified, directory,
                activity.smbState.downloading,
            )
            // Entry ids are the keys, so they must be distinct within a folder.
            items(level.items.size, key = { level.items[it].id }) { row(this, it) }
        }
    }
    // Confirming leaves without saving, and dismissing keeps the edits.
    if (discard.value) AlertDialog(
        onDismissRequest = { discard.value = false },
        title = singletons.discardChangesTitle,
        confirmButton = { TextButton(onClick = { discard.value = false; onBack() }, content = singletons.discardChangesButtonText) },
        dismissButton = { TextButton(onClick = { discard.value = false }, content = singletons.keepEditingButtonText) },
    )
}
