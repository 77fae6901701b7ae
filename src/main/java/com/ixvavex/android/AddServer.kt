package com.ixvavex.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A test result no longer holds once the form changes.
internal fun clearTest(failure: MutableState<String?>, davResult: MutableState<SavedWebDav?>, smbResult: MutableState<SavedSmb?>) {
    failure.value = null
    davResult.value = null
    smbResult.value = null
}

internal fun clearShares(shares: MutableState<List<String>>, shareStatus: MutableState<String?>) {
    shares.value = emptyList()
    shareStatus.value = null
}

internal fun back(onDismiss: () -> Unit, failure: MutableState<String?>) {
    failure.value = null
    onDismiss()
}

// The WebDAV address as the server answers it: with a scheme and a closing slash, checked by
// listing it with the given account.
internal fun testedWebDavAddress(address: String, user: String, password: String): String {
    val trimmed = address.trim().let { if ("://" in it) it else "http://$it" }
    val normalized = if (trimmed.endsWith('/')) trimmed else "$trimmed/"
    client(SavedWebDav(normalized, user, password)).list()
    return normalized
}

// Lists the shares of the SMB server in the form, off the main thread.
internal fun listShares(
    focus: FocusManager, scope: CoroutineScope, port: MutableState<String>, busy: MutableState<Boolean>,
    shares: MutableState<List<String>>, shareStatus: MutableState<String?>, host: MutableState<String>,
    user: MutableState<String>, password: MutableState<String>, domain: MutableState<String>,
) {
    focus.clearFocus()
    busy.value = true
    shareStatus.value = "正在查找共享…"
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) { listSharesForServer(host.value.trim(), port.value.toInt(), domain.value, user.value, password.value) }
        }.onSuccess {
            shares.value = it
            shareStatus.value = if (it.isEmpty()) "没有找到共享" else null
        }.onFailure { shareStatus.value = "查找失败：${it.message ?: "未知错误"}" }
        busy.value = false
    }
}

// Adds a server: found ones on the network fill the form; a tested WebDAV or SMB server is saved.
@Composable
internal fun AddServerScreen(activity: MainActivity, onDismiss: () -> Unit) {
    val singletons = AddServerScreenSingletons
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    fun text(value: String = "") = mutableStateOf(value)
    val found = remember { mutableStateOf(emptyList<DiscoveredNas>()) }
    val discoveryFailed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val davResult = remember { mutableStateOf<SavedWebDav?>(null) }
    val smbResult = remember { mutableStateOf<SavedSmb?>(null) }
    val shares = remember { mutableStateOf(emptyList<String>()) }
    val shareStatus = remember { mutableStateOf<String?>(null) }
    val smb = remember { mutableStateOf(false) }
    val advanced = remember { mutableStateOf(false) }
    val name = remember { text() }; val address = remember { text() }; val host = remember { text() }
    val port = remember { text("445") }; val share = remember { text() }; val root = remember { text() }
    val user = remember { text() }; val password = remember { text() }; val domain = remember { text() }
    val dismiss = BackRef(onDismiss, failure)
    BackHandler(onBack = dismiss)
    DisposableEffect(Unit) {
        val discovery = NasDiscovery(activity, { found.value = it }) { discoveryFailed.value = true }
        discovery.start()
        NasDiscoveryDisposable(discovery)
    }
    @Composable
    fun field(label: String, state: MutableState<String>, secret: Boolean = false) = OutlinedTextField(
        state.value, { state.value = it; clearTest(failure, davResult, smbResult) }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row {
                ShapeButton(onClick = dismiss, content = singletons.backIcon)
                Text("添加服务器", color = serverText, modifier = Modifier.padding(top = 12.dp))
            }
        }
        item {
            Text(if (discoveryFailed.value) "无法搜索局域网服务器" else "局域网中的服务器", color = serverSecondary)
            val chip = AddServerScreenItemContent(found.value, busy, failure, davResult, smbResult, shares, shareStatus, user, password,
                domain, smb, name, host, port, share, root, advanced, address)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(found.value.size) { chip(this, it) } }
        }
        item {
            Row {
                listOf(false to "WebDAV", true to "SMB").forEach { (isSmb, label) ->
                    TextButton(onClick = { smb.value = isSmb; clearTest(failure, davResult, smbResult) }) {
                        Text(label, color = if (smb.value == isSmb) serverAccent else serverSecondary)
                    }
                }
            }
        }
        item { field("名称", name) }
        if (smb.value) {
            item { field("服务器地址", host) }
            item { field("端口", port) }
            item {
                field("共享名称", share)
                TextButton(onClick = ListSharesRef(focus, scope, port, busy, shares, shareStatus, host, user, password, domain),
                    enabled = !busy.value && host.value.isNotBlank(), content = singletons.findSharesButtonText)
                shareStatus.value?.let { Text(it, color = serverSecondary) }
                Row { shares.value.forEach { TextButton(onClick = { share.value = it; clearTest(failure, davResult, smbResult) }) { Text(it) } } }
            }
            item { field("目录", root) }
            item { field("域", domain) }
        } else item { field("地址", address) }
        item { field("用户名", user) }
        item { field("密码", password, secret = true) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !busy.value, onClick = {
                    clearTest(failure, davResult, smbResult)
                    busy.value = true
                    val profile = if (smb.value) runCatching {
                        SavedSmb(host.value.trim(), port.value.toInt(), share.value.trim(), root.value.trim('/'), domain.value.trim(), user.value, password.value)
                    }.getOrElse { failure.value = "端口无效"; busy.value = false; return@Button } else null
                    scope.launch { testConnection(profile, user.value, password.value, smbResult, address.value, address, davResult, failure, busy) }
                }) { Text("测试连接") }
                val tested = davResult.value ?: smbResult.value
                TextButton(enabled = tested != null, onClick = {
                    davResult.value?.let { activity.saveNas(name.value, it) }
                    smbResult.value?.let { activity.saveNas(name.value, it) }
                    onDismiss()
                }) { Text("保存") }
            }
            failure.value?.let { Text(it, color = themeError) }
            if (davResult.value != null || smbResult.value != null) Text("连接成功", color = serverAccent)
        }
    }
}
