/*
 * Renders one row of a server's folder listing inside a lazy list, and picks a folder row or a
 * track row from the entry's folder flag. Tapping a folder launches a coroutine that lists that
 * folder through the injected lister. The result is pushed as a new FolderLevel onto the shared
 * parents stack. The current operation decides whether that push also records a chosen remote
 * directory. The loading, error and directory values are MutableState holders owned by the caller,
 * so each write here updates the surrounding screen.
 */
package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the caller's state holders and callbacks so each list item is rendered by invoking one
 * instance with its index. busy is a plain value fixed at construction, while the state holders
 * are read when a row composes or a click runs.
 */
internal class ServerDetailItemContent(
    private val items: List<ServerDetailEntry>,
    private val colors: ColorScheme,
    private val border: Color,
    private val primary: Color,
    private val secondary: Color,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val list: suspend (List<String>, String) -> List<ServerDetailEntry>,
    private val onConnectionStatus: (String) -> Unit,
    private val shape: RoundedCornerShape,
    private val loading: MutableState<Boolean>,
    private val operation: MutableState<ServerOperation?>,
    private val draft: MutableState<ServerDetailDraft?>,
    private val stored: MutableState<ServerDetailCredentials?>,
    private val error: MutableState<String?>,
    private val tested: MutableState<ServerDetailCredentials?>,
    private val parents: SnapshotStateList<FolderLevel>,
    private val directoryVerified: MutableState<Boolean>,
    private val directory: MutableState<String?>,
    private val busy: Boolean
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The lookup is unchecked, so index must be a valid position in items or this throws.
        val item = items[index]
        // Folder entries open a new level, and every other entry is shown as a track row with a
        // stream click and a menu.
        if (item.folder) {
            // The row is passed enabled = false while loading is true. Its click handler first
            // hides the keyboard and clears focus with force, so any field being edited loses
            // focus before the listing changes.
            ServerDetailRow(
                title = item.name,
                subtitle = null,
                iconResId = R.drawable.bm_folder,
                background = colors.surface,
                border = border,
                primaryText = primary,
                secondaryText = secondary,
                accent = colors.primary,
                enabled = !loading.value,
                onClick = {
                    keyboard?.hide()
                    focus.clearFocus(force = true)
                    when (operation.value) {
                        // In delete mode a folder tap only sets an error message. Nothing is
                        // listed or pushed.
                        ServerOperation.DELETE -> {
                            error.value = "Folder delete is not implemented yet"
                        }
                        // In directory mode the tap also records the folder as the selected remote
                        // directory and marks it verified, but only once the listing succeeds.
                        ServerOperation.DIRECTORY -> {
                            scope.launch {
                                loading.value = true
                                error.value = null
                                try {
                                    // Without a draft the coroutine returns early, and the finally
                                    // block still clears loading. The draft's value is not used
                                    // beyond this check.
                                    draft.value ?: return@launch
                                    // Here the path is built inside the coroutine, from the
                                    // parents stack as it stands when the coroutine runs.
                                    val folder = buildServerDetailFolderPath(
                                        ServerDetailStreamSelection(parentPaths = parents.opaquePath, item = item)
                                    )
                                    // If listing throws, the directory update and the push are
                                    // both skipped, leaving the previous directory and levels in
                                    // place.
                                    val path = readEntries(
                                        list = list,
                                        config = folder,
                                        path = item.name
                                    )
                                    // target is computed before the new level is pushed.
                                    // selectedRemoteDirectory therefore sees the stack without
                                    // this folder and gets the folder name as a separate argument.
                                    val target = selectedRemoteDirectory(parents, item.name)
                                    directory.value = target
                                    // Pushing the level is what navigates into the folder. The
                                    // listed entries become the level's items, and the built path
                                    // is kept with them.
                                    parents.add(
                                        FolderLevel(
                                            title = item.name,
                                            items = path,
                                            path = folder,
                                            id = item.storageIdentity
                                        )
                                    )
                                    // Set last, so it only becomes true once the listing, the
                                    // directory update and the push have all completed.
                                    directoryVerified.value = true
                                } catch (exception: Exception) {
                                    // In this mode the error also goes to onConnectionStatus. The
                                    // message is computed twice from the same exception.
                                    error.value = userFriendlyServerError(exception)
                                    onConnectionStatus(userFriendlyServerError(exception))
                                } finally {
                                    // Runs after success, failure and the early return alike, so
                                    // the rows are re-enabled in every case.
                                    loading.value = false
                                }
                            }
                        }
                        else -> {
                            // Covers a null operation and any other value. The path is built at
                            // tap time, before launch, so it reflects parents as they were when
                            // the user tapped.
                            val target = buildServerDetailFolderPath(
                                ServerDetailStreamSelection(parentPaths = parents.opaquePath, item = item)
                            )
                            scope.launch {
                                loading.value = true
                                error.value = null
                                try {
                                    val path = readEntries(
                                        list = list,
                                        config = target,
                                        path = item.name
                                    )
                                    parents.add(
                                        FolderLevel(
                                            title = item.name,
                                            items = path,
                                            path = target,
                                            id = item.storageIdentity
                                        )
                                    )
                                } catch (exception: Exception) {
                                    // Unlike directory mode, a failure here only sets the error
                                    // state and is not passed to onConnectionStatus.
                                    error.value = userFriendlyServerError(exception)
                                } finally {
                                    loading.value = false
                                }
                            }
                        }
                    }
                }
            )
        } else {
            // Menu visibility is remembered per track row across recompositions and starts closed.
            val menuOpen = remember { mutableStateOf(false) }
            // The row is clickable through ServerDetailStreamAction only when nothing is loading
            // and the entry has a non-null stream. Entries without a stream stay unclickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(colors.surface)
                    .clickable(enabled = !loading.value && item.stream != null, onClick = ServerDetailStreamAction(item))
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.bm_music),
                    contentDescription = null,
                    tint = colors.primary,
                    modifier = Modifier.size(22.dp),
                )
                // weight(1f) gives the name whatever width the icon and menu button leave. It is
                // cut to one line with an ellipsis, so the button stays at the end of the row.
                Text(
                    text = item.name,
                    color = primary,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                )
                // The Box anchors the dropdown menu to the more button that toggles menuOpen.
                Box {
                    ShapeButton(onClick = MenuShowAction(menuOpen)) {
                        ServerDetailMoreIcon(tint = secondary)
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = MenuHideAction(menuOpen),
                    ) {
                        // Menu items receive the construction-time busy flag and the live loading
                        // value, together with the menuOpen holder.
                        ServerDetailMenuItems(
                            item = item,
                            busy = busy,
                            activeLoading = loading.value,
                            menuOpen = menuOpen,
                        )
                    }
                }
            }
        }
    }
}
