/*
 * Renders a library search screen with a text field, four category tabs and a lazy result list,
 * and keeps recent search terms in private preferences as a JSON array. Typed text is trimmed and,
 * after a short debounce, passed to searchLibrary on a background dispatcher; results are shown
 * only while their query still matches the current text. With no text the list shows recent terms.
 * Tab 0 shows a best match plus up to two hits per section when a section has more, while the
 * other tabs show one section paged 60 rows at a time. Opening a hit records the query first, then
 * either closes the screen to play a track or saves the scroll position and opens a group, and
 * that position is restored once results are ready again.
 */
package com.ixvavex.android

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Tab titles: their count sets the number of tabs, and each index is also used as the index into
 * the search results' sections.
 */
private val searchCategories = listOf("全部", "歌曲", "专辑", "歌手")

/**
 * Query and tab survive recreation through rememberSaveable and are reported back through
 * onSearchState; restoredText and initialTab only seed them on first composition, because
 * rememberSaveable ignores later changes to its initial value.
 */
@Composable
internal fun LibrarySearchScreen(
    local: List<LocalTrack>,
    remote: List<RemoteTrack>,
    albums: Map<String, GroupSummary>,
    artists: Map<String, GroupSummary>,
    textColor: Color,
    secondaryColor: Color,
    surfaceColor: Color,
    primaryColor: Color,
    tertiaryColor: Color,
    selectedColor: Color,
    onClose: () -> Unit,
    onPlayLocal: (LocalTrack) -> Unit,
    onPlayRemote: (RemoteTrack) -> Unit,
    onGroup: (Int, String) -> Unit,
    modifier: Modifier = Modifier,
    restoredText: String,
    initialTab: Int,
    onSearchState: (String, Int) -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // remember(context) reuses one SharedPreferences handle across recompositions instead of
    // looking it up on every pass.
    val preferences = remember(context) { context.getSharedPreferences("library.search", Context.MODE_PRIVATE) }
    // History is read once per preferences instance. A missing key falls back to "[]", and any
    // parse failure leaves an empty list. It is held as a MutableState object, not only delegated,
    // so the same state can be handed to saveHistory and RemoveRecentWord.
    val historyState = remember(preferences) {
        mutableStateOf(
            runCatching {
                val array = JSONArray(preferences.getString("recent", "[]") ?: "[]")
                List(array.length()) { array.getString(it) }
            }.getOrDefault(emptyList())
        )
    }
    var history by historyState
    var query by rememberSaveable { mutableStateOf(restoredText) }
    // Only drives the field's border colour, so it is not saved across recreation.
    var focused by remember { mutableStateOf(false) }
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    // Runs after every successful composition, so the caller receives the untrimmed text and the
    // tab after each change.
    SideEffect { onSearchState(query, tab) }
    // -1 means no scroll restore is pending; open() fills both values before navigating to a
    // group.
    var returnIndex by rememberSaveable { mutableIntStateOf(-1) }
    var returnOffset by rememberSaveable { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val trimmed = query.trim()
    // Keyed by trimmed and tab, so new text or a tab switch resets paging to 60 rows.
    var visibleCount by rememberSaveable(trimmed, tab) { mutableIntStateOf(60) }
    // Restarts whenever the trimmed text or any source collection changes, and a restart cancels
    // the running block. A pending delay or search is therefore dropped, and only text left
    // unchanged for 120 ms gets searched.
    val results by produceState<SearchResults?>(null, trimmed, local, remote, albums, artists) {
        // produceState keeps its previous value across restarts, so it is cleared first to show
        // the spinner instead of results for older text.
        value = null
        // Empty text skips the search; the list shows history in that case, so the null value
        // never shows the spinner.
        if (trimmed.isEmpty()) return@produceState
        // Debounce typing before searching.
        delay(120)
        // Moves the scan off the main thread; it is cancelled along with the producer when the
        // keys change.
        value = withContext(Dispatchers.Default) {
            searchLibrary(local, remote, trimmed, albums, artists)
        }
    }
    // Between a text change and the producer's restart, results can still hold the previous
    // answer. Matching on query drops it, so typing "ab" after "a" shows the spinner rather than
    // the results for "a".
    val current = results?.takeIf { it.query == trimmed }
    // After returning from a group, results start again from null and the list holds only the
    // spinner. The saved position is applied once the matching results arrive, then reset to -1 so
    // it happens only once.
    LaunchedEffect(current) {
        if (current != null && returnIndex >= 0) {
            listState.scrollToItem(returnIndex, returnOffset)
            returnIndex = -1
        }
    }
    // Only tab 0 has a best match; other tabs get null, which also turns off the identity filter
    // further down.
    val hit = remember(current, tab) { if (tab == 0) current?.best() else null }
    val typography = MaterialTheme.typography

    // Binds this screen's preferences and history state to the top-level writer.
    fun saveHistory(list: List<String>) = saveHistory(preferences, historyState, list)

    fun rememberQuery(term: String) {
        // Whitespace-only input trims to empty and is never stored.
        if (term.isNotEmpty()) {
            // Moves the term to the front, drops earlier entries that match it ignoring case, and
            // keeps at most 12. For example, history ["Rain", "Jazz"] with "rain" remembered
            // becomes ["rain", "Jazz"].
            saveHistory((listOf(term) + history.filterNot { it.equals(term, ignoreCase = true) }).take(12))
        }
    }

    fun open(hit: SearchHit) {
        // The query is stored before anything else, so it is recorded even when the screen then
        // closes.
        rememberQuery(trimmed)
        focusManager.clearFocus()
        // Track hits close the screen before starting playback and return early; any hit without a
        // track is treated as a group.
        hit.local?.let { track -> onClose(); onPlayLocal(track); return }
        hit.remote?.let { track -> onClose(); onPlayRemote(track); return }
        // The scroll position is captured before onGroup so the list can come back to the same
        // row.
        returnIndex = listState.firstVisibleItemIndex
        returnOffset = listState.firstVisibleItemScrollOffset
        // A kind 2 hit is passed to onGroup as 1, and every other group hit as 2.
        onGroup(if (hit.kind == 2) 1 else 2, hit.groupKey)
    }

    Column(modifier = modifier.padding(horizontal = 20.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "搜索",
                color = textColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // Back records the current text in history before clearing focus and closing.
            ShapeButton(
                onClick = {
                    rememberQuery(trimmed)
                    focusManager.clearFocus()
                    onClose()
                },
                modifier = Modifier.align(Alignment.CenterStart)
            ) {
                ShapeWord(
                    painterResource(R.drawable.bm_chevron),
                    "返回",
                    Modifier.size(24.dp).rotate(180f),
                    textColor
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The IME search key only records the query and hides the keyboard; the search itself
        // already follows the text through produceState.
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = "搜索歌曲、专辑、歌手" },
            textStyle = typography.bodyLarge.copy(color = textColor, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                rememberQuery(trimmed); focusManager.clearFocus()
            }),
            singleLine = true,
            cursorBrush = SolidColor(primaryColor),
            decorationBox = { field ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(surfaceColor)
                        .border(
                            1.dp,
                            if (focused) primaryColor else tertiaryColor,
                            RoundedCornerShape(16.dp)
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painterResource(R.drawable.bm_search),
                        null,
                        Modifier.padding(start = 12.dp).size(24.dp),
                        secondaryColor
                    )
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.weight(1f).padding(vertical = 8.dp)) {
                        // The placeholder sits in the same Box under the field and checks the raw
                        // query, so whitespace-only text hides it.
                        if (query.isEmpty()) Text(
                            "搜索歌曲、专辑、歌手",
                            color = secondaryColor,
                            fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        field()
                    }
                    // With text present, a clear button takes the place of the 12 dp spacer that
                    // otherwise keeps the end padding.
                    if (query.isNotEmpty()) ShapeButton({ query = "" }) {
                        ShapeWord(
                            painterResource(R.drawable.bm_close),
                            "清空输入",
                            Modifier.size(20.dp),
                            secondaryColor
                        )
                    } else Spacer(Modifier.width(12.dp))
                }
            }
        )
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth().clip(CircleShape).background(surfaceColor),
            verticalAlignment = Alignment.Top
        ) {
            searchCategories.forEachIndexed { index, title ->
                val selected = tab == index
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected,
                            onClick = { tab = index; focusManager.clearFocus() },
                            role = Role.Tab
                        )
                        .padding(4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The highlight is drawn before the title so the text sits on top of it.
                    if (selected) Box(Modifier.matchParentSize().clip(CircleShape).background(selectedColor))
                    Text(
                        title,
                        color = if (selected) primaryColor else secondaryColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(top = 16.dp, bottom = 16.dp)
        ) {
            // Kotlin binds the first else to the inner if. The branches are therefore empty text
            // with no history, empty text with history, text still awaiting results, and text with
            // results.
            if (trimmed.isEmpty()) if (history.isEmpty()) item {
                SearchMessage("搜索音乐库", "输入曲名、专辑名或歌手名", textColor, secondaryColor, surfaceColor)
            } else {
                item {
                    SearchHeading(
                        "最近搜索",
                        textColor,
                        actionText = "清除",
                        actionColor = primaryColor,
                        onAction = { saveHistory(emptyList()) }
                    )
                }
                // Terms serve as item keys; rememberQuery keeps them distinct even ignoring case.
                items(history, key = { it }) { term ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // Tapping a term searches it on the combined tab. The term is only
                            // stored again through rememberQuery when a hit is opened, the search
                            // key is pressed or back is tapped.
                            query = term; tab = 0; focusManager.clearFocus()
                        }.heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painterResource(R.drawable.bm_search), null,
                            Modifier.padding(start = 4.dp).size(24.dp), tertiaryColor
                        )
                        Text(
                            term, Modifier.weight(1f).padding(horizontal = 16.dp),
                            color = textColor, fontSize = 16.sp
                        )
                        // Only copies the term into the field, keeping the current tab and focus.
                        ShapeButton({ query = term }) {
                            ShapeWord(
                                painterResource(R.drawable.bm_queue), "填充搜索：$term",
                                Modifier.size(24.dp), secondaryColor
                            )
                        }
                        // The remove action gets the same history state and preferences that
                        // saveHistory writes.
                        ShapeButton(RemoveRecentWord(term, historyState, preferences)) { RecentWordIcon(term, secondaryColor)() }
                        Spacer(Modifier.width(8.dp))
                    }
                }
            } else if (current == null) item {
                // Shown while the debounce or the search is running, or while the results still
                // belong to older text.
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.size(24.dp).semantics { contentDescription = "正在搜索" },
                        color = primaryColor
                    )
                }
            } else {
                // Tab 0 counts as empty only when every section is empty; other tabs check only
                // their own section, so sections needs an entry for each tab index.
                val empty = if (tab == 0) {
                    current.sections.all { it.isEmpty() }
                } else {
                    current.sections[tab].isEmpty()
                }
                if (empty) item {
                    SearchMessage(
                        "没有找到匹配内容",
                        "试试较短的曲名、专辑名或歌手名",
                        textColor,
                        secondaryColor,
                        surfaceColor
                    )
                } else {
                    // The best match gets its own heading and a highlighted row above the
                    // sections.
                    hit?.let {
                        item {
                            SearchHeading("最佳匹配", textColor)
                            SearchHitRow(
                                hit = it,
                                textColor = textColor,
                                secondaryColor = secondaryColor,
                                surfaceColor = surfaceColor,
                                outlineColor = tertiaryColor,
                                selected = true
                            ) { open(it) }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    // Tab 0 lists sections 1 to 3 in order; any other tab lists just its own
                    // section.
                    val groups = if (tab == 0) 1..3 else tab..tab
                    groups.forEach { section ->
                        // The best match is shown on its own above the sections.
                        val hits = current.sections[section].let { candidates ->
                            if (hit == null) candidates else candidates.filter { it !== hit }
                        }
                        if (hits.isNotEmpty()) {
                            val single = tab != 0
                            // Example: on tab 0 with five song hits, expand is true, two rows
                            // show, and the heading action switches to tab 1. On tab 1 itself, the
                            // heading shows a count instead.
                            val expand = tab == 0 && hits.size > 2
                            item {
                                SearchHeading(
                                    title = searchCategories[section],
                                    textColor = textColor,
                                    actionText = when {
                                        expand -> "查看全部"
                                        // Section 1 uses a different count word from the others;
                                        // the count covers every hit, not only the rows shown.
                                        single -> "${hits.size} ${if (section == 1) "首" else "项"}"
                                        else -> ""
                                    },
                                    actionColor = if (expand) primaryColor else secondaryColor,
                                    onAction = if (expand) {
                                        { tab = section; focusManager.clearFocus() }
                                    } else {
                                        null
                                    }
                                )
                            }
                            // On tab 0 with one or two hits, neither branch trims the list,
                            // because visibleCount is at least 60.
                            val shown = if (expand) {
                                hits.take(2)
                            } else {
                                hits.take(visibleCount)
                            }
                            items(shown) { hit ->
                                SearchHitRow(
                                    hit = hit,
                                    textColor = textColor,
                                    secondaryColor = secondaryColor,
                                    surfaceColor = surfaceColor,
                                    outlineColor = tertiaryColor
                                ) { open(hit) }
                            }
                            // Paging example: with 150 hits, 60 rows show with the button. One tap
                            // shows 120, and a second raises the limit to 180, which shows all 150
                            // and hides the button.
                            if (!expand && hits.size > visibleCount) item {
                                TextButton({ visibleCount += 60 }) { LoadMoreLabel() }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section heading row: a clickable action is used when onAction is given, otherwise a non-empty
 * actionText appears as smaller plain text, and an empty one shows nothing.
 */
@Composable
private fun SearchHeading(
    title: String,
    textColor: Color,
    actionText: String = "",
    actionColor: Color = textColor,
    onAction: (() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = textColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        if (onAction != null) TextButton(onAction) {
            Text(actionText, color = actionColor, fontSize = 14.sp)
        } else if (actionText.isNotEmpty()) Text(
            actionText,
            color = actionColor,
            fontSize = 12.sp
        )
    }
}

/**
 * Centred block for empty states: an icon tile, a bold title and a smaller message, with iconColor
 * reused for the message text.
 */
@Composable
private fun SearchMessage(
    title: String,
    message: String,
    textColor: Color,
    iconColor: Color,
    backgroundColor: Color
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(R.drawable.bm_search),
                null,
                Modifier.size(24.dp),
                tint = iconColor
            )
        }
        Text(
            title,
            Modifier.padding(top = 24.dp),
            color = textColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            message,
            Modifier.padding(top = 8.dp),
            color = iconColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * One result row. The selected form adds a bordered surface, a taller minimum height and larger
 * artwork, and is used for the best match.
 */
@Composable
private fun SearchHitRow(
    hit: SearchHit,
    textColor: Color,
    secondaryColor: Color,
    surfaceColor: Color,
    outlineColor: Color,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Artwork reloads only when the group's local or remote value changes; a hit without a group
    // gives two null keys. The music icon shows until a bitmap is produced.
    val artwork by produceState<Bitmap?>(null, hit.group?.local, hit.group?.remote) {
        value = withContext(Dispatchers.IO) { loadSearchArtwork(context, hit) }
    }
    // Keyed on the hit's own tracks and loaded on the IO dispatcher; the value stays null until
    // loading finishes.
    val duration by produceState<Long?>(null, hit.local, hit.remote) {
        value = withContext(Dispatchers.IO) { loadSearchDuration(hit, context) }
    }
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) Modifier.clip(shape).background(surfaceColor).border(1.dp, outlineColor, shape)
                else Modifier
            )
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = if (selected) 80.dp else 64.dp)
            .padding(
                start = if (selected) 12.dp else 0.dp,
                top = 8.dp,
                end = 14.dp,
                bottom = 8.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(if (selected) 56.dp else 48.dp)
                .clip(if (hit.kind == 3) CircleShape else RoundedCornerShape(10.dp))
                .background(surfaceColor),
            contentAlignment = Alignment.Center
        ) {
            val bitmap = artwork
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    painterResource(R.drawable.bm_music),
                    null,
                    Modifier.size(20.dp),
                    secondaryColor
                )
            }
        }
        Column(
            Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                hit.title,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                hit.subtitle,
                color = secondaryColor,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // A duration that is still loading, zero or negative is hidden.
        duration?.takeIf { it > 0L }?.let {
            Text(
                formatPlaybackTime(it),
                Modifier.padding(end = 16.dp),
                color = secondaryColor,
                fontSize = 12.sp
            )
        }
        // Kind 1 shows a play icon; other kinds show a chevron.
        Icon(
            painterResource(if (hit.kind == 1) R.drawable.bm_play else R.drawable.bm_chevron),
            null,
            Modifier.size(20.dp),
            secondaryColor
        )
    }
    // The 60 dp inset is the 48 dp artwork plus the column's 12 dp start padding, so the divider
    // lines up with the title. The selected row has its own border and no divider.
    if (!selected) HorizontalDivider(Modifier.padding(start = 60.dp), color = outlineColor)
}

// Stores the search history, newest first, as a JSON array.
internal fun saveHistory(store: SharedPreferences, recent: MutableState<List<String>>, list: List<String>) {
    // The state is set first so the list recomposes at once; apply() then writes the preferences
    // asynchronously.
    recent.value = list
    // The list is serialised as a JSON array of strings, which the screen's loader reads back
    // element by element with getString.
    store.edit().putString("recent", JSONArray(list).toString()).apply()
}
