/*
 * Holds the app's whole navigation state as Compose state, seeded from the JSON the activity
 * restored, and draws the page column, the search screen, the bottom bar and the player overlay
 * from it. The back history is a list of JSON strings built by pageEntry. openGroup,
 * commitLibraryRoute, selectTab and the search's group callback append to it before they change
 * any state, and backPage pops the last entry and writes every field back from it.
 * navigationSnapshot writes the same keys that IxvaVexApp reads when it starts, so a key renamed
 * in one place must be renamed in the other. Window hinge bounds and a swipe-or-animate progress
 * value decide where the pages and the player/lyrics pair are laid out.
 */
package com.ixvavex.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.window.layout.WindowInfoTracker
import org.json.JSONArray
import org.json.JSONObject

// Bottom-bar labels, in the order of GlassNavigationBar's icons; page 2 (settings) has no tab of its own.
private val tabLabels = listOf("首页", "音乐库", "设置", "设备")
/**
 * Page indices that the bar's tabs select. Index 2 is left out because settings is reached through
 * the top button, which calls selectTab(2).
 */
private val tabIndices = listOf(0, 1, 3)
/**
 * Key of the search screen's saved state in the SaveableStateHolder. closeSearch removes the state
 * under this same key, so the next search starts empty.
 */
private const val SEARCH_STATE = "search"

/**
 * Root composable. Every state holder below is created once, and the handlers, the snapshot
 * provider and the child screens all share those same objects, so a change made anywhere is seen
 * everywhere.
 */
@Composable
fun IxvaVexApp(activity: MainActivity) {
    // Read once and remembered, so later recompositions never seed the state again. It is null on
    // a fresh start, and then every helper below falls back to its default.
    val saved = remember { activity.restoredNavigation }
    // Gives the default both when there is no snapshot and when the key is missing.
    fun int(name: String, default: Int = 0) = saved?.optInt(name, default) ?: default
    // A missing key or a missing snapshot reads as false.
    fun flag(name: String) = saved?.optBoolean(name) ?: false
    // Gives null for a key that is absent or stored as JSON null. Without the isNull check,
    // optString would turn a stored null into the text "null".
    fun text(name: String) = saved?.optString(name)?.takeIf { saved.has(name) && !saved.isNull(name) }

    // Restored scroll positions only serve as initial values. Later scrolling lives in these state
    // objects until the next snapshot.
    val homeScroll = rememberScrollState(int("homeScroll"))
    val settingsScroll = rememberScrollState(int("settingsScroll"))
    // The first visible item index and its pixel offset, as saved by navigationSnapshot.
    val libraryListState = rememberLazyListState(int("libraryIndex"), int("libraryOffset"))
    // Current page: 0 home, 1 library, 2 settings, 3 devices, as the when block below dispatches.
    val selected = remember { mutableIntStateOf(int("selected")) }
    val libraryCategory = remember { mutableIntStateOf(int("libraryCategory")) }
    val selectedGroup = remember { mutableStateOf(text("selectedGroup")) }
    val homeFilter = remember { mutableIntStateOf(int("homeFilter")) }
    val folderReturnHome = remember { mutableStateOf(flag("folderReturnHome")) }
    val searchOpen = remember { mutableStateOf(flag("searchOpen")) }
    val showPlayer = remember { mutableStateOf(flag("showPlayer")) }
    val selectedPlaylist = remember { mutableStateOf(text("selectedPlaylist")) }
    val playlistOpen = remember { mutableStateOf(flag("playlistOpen")) }
    val deviceDetail = remember { mutableStateOf(flag("deviceDetail")) }
    // The library rows key their cover loads on it; nothing bumps it yet, so a row loads its cover
    // again only when its group changes.
    val libraryCoverRevision = remember { mutableIntStateOf(0) }
    // Each element is one pageEntry JSON string, oldest first. A missing array starts with an
    // empty history.
    val pageHistory = remember {
        mutableStateOf(saved?.optJSONArray("pageHistory")?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList())
    }
    val searchText = remember { mutableStateOf(text("searchText").orEmpty()) }
    val searchFilter = remember { mutableIntStateOf(int("searchFilter")) }
    val libraryTrackInfo = remember { mutableStateOf(text("libraryTrackInfo")) }
    val offlineTab = remember { mutableIntStateOf(int("offlineTab")) }
    val serverRoute = remember { mutableStateOf(text("serverRoute")) }
    // An active source of null is stored as an empty string, so the snapshot always holds text for
    // this key.
    val navigationNas = remember { derivedStateOf { activity.activeNas.orEmpty() } }
    val addingServer = remember { mutableStateOf(flag("addingServer")) }
    val homeSection = remember { mutableIntStateOf(int("homeSection")) }
    val showQueuePage = remember { mutableStateOf(flag("showQueuePage")) }
    val showDetailsPage = remember { mutableStateOf(flag("showDetailsPage")) }
    val showLyricsPage = remember { mutableStateOf(flag("showLyricsPage")) }
    // Index and offset that backPage sets when it restores a library page. (0, 0) means there is
    // nothing to scroll back to.
    val returnListPosition = remember { mutableStateOf(0 to 0) }
    val searchState = rememberSaveableStateHolder()
    // Read from the "settings" preferences once. SettingsScreen receives the same state object, so
    // the animations and the bar follow its changes.
    val reduceMotion = remember { mutableStateOf(activity.getSharedPreferences("settings", 0).getBoolean("reduceMotion", false)) }
    val draggingPage = remember { mutableStateOf(false) }
    val pageDrag = remember { mutableFloatStateOf(0f) }
    // Non-null only while a swipe drives the player/lyrics transition. While set, it takes the
    // place of the animated value.
    val gestureProgress = remember { mutableStateOf<Float?>(null) }
    // Starts at 1 when the lyrics page was restored open, so the restored screen appears without
    // sliding in.
    val pageTransition = remember { Animatable(if (showLyricsPage.value) 1f else 0f) }
    // Both stay -1 until a vertical hinge is reported. The pane width below only uses a left edge
    // that is greater than 0.
    val verticalHingeWidth = remember { mutableIntStateOf(-1) }
    val verticalHingeLeft = remember { mutableIntStateOf(-1) }

    // Hands the activity one provider over all these state objects, so the snapshot reads their
    // live values whenever it is taken.
    DisposableEffect(activity) {
        activity.registerNavigationSnapshot(
            NavigationSnapshotProvider(
                homeScroll, settingsScroll, libraryListState, selected, libraryCategory, selectedGroup,
                homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist,
                playlistOpen, deviceDetail, pageHistory, searchText, searchFilter,
                libraryTrackInfo, offlineTab, serverRoute, navigationNas, addingServer,
                homeSection, showQueuePage, showDetailsPage, showLyricsPage,
            )
        )
        NavigationSnapshotDisposable(activity::registerNavigationSnapshot)
    }
    LaunchedEffect(activity) {
        // Collects window layout changes while the composable stays in the tree and writes the
        // hinge width and left edge into the two int states.
        WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
            .collect(HingeBoundsCollector(verticalHingeWidth, verticalHingeLeft))
    }
    // Keyed on the pair, so it runs again only when the pair changes. For example, backPage
    // setting (12, 40) scrolls the library list to item 12, while index 0 scrolls nothing.
    LaunchedEffect(returnListPosition.value) {
        if (returnListPosition.value.first > 0) scrollLibraryToItem(libraryListState, returnListPosition.value.first)
    }
    // A change to the lyrics flag or to the drag state cancels the running animation and starts a
    // new one from the current value.
    LaunchedEffect(showLyricsPage.value, draggingPage.value) {
        pageTransitionAnimation(pageTransition, draggingPage, gestureProgress, showLyricsPage, reduceMotion)
    }

    // These three are rebuilt on every recomposition around the same state holders, so each one
    // sees the current values when it runs.
    val back = BackPageAction(
        selected, playlistOpen, deviceDetail, pageHistory, libraryCategory, selectedGroup,
        returnListPosition, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist,
    )
    val playerBack = BackPlayerAction(showQueuePage, showDetailsPage, showLyricsPage, showPlayer)
    val selectTab = SelectTabHandler(
        pageHistory, searchState, searchOpen, searchText, searchFilter, selected, homeFilter,
        libraryCategory, selectedGroup, folderReturnHome, deviceDetail,
    )
    // False only on the home page with nothing open and an empty history. The BackHandler is then
    // disabled, and system back goes past this composable.
    val canGoBack = showPlayer.value || searchOpen.value || pageHistory.value.isNotEmpty() ||
        selectedGroup.value != null || selectedPlaylist.value != null || playlistOpen.value ||
        deviceDetail.value || selected.intValue != 0
    // While the player is open it comes first, so back closes the queue, details or lyrics page
    // before it closes the player itself.
    BackHandler(enabled = canGoBack) { if (showPlayer.value) playerBack() else back() }

    val density = LocalDensity.current
    // With a separating vertical hinge, the pages stay in the pane left of it.
    val pane = if (verticalHingeLeft.intValue > 0) Modifier.width(with(density) { verticalHingeLeft.intValue.toDp() }) else Modifier.fillMaxWidth()
    // Later children draw over earlier ones, so the search screen and the player overlay cover the
    // page column.
    Box(Modifier.fillMaxSize().background(background)) {
        // The page column is not composed at all while search is open, and the search screen takes
        // its place.
        if (!searchOpen.value) Column(pane.fillMaxSize().statusBarsPadding()) {
            val singletons = MainActivitySingletons
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Goes through the dispatcher so that the on-screen button and system back both
                // reach the same BackHandler above.
                if (canGoBack && !showPlayer.value) ShapeButton(onClick = activity.onBackPressedDispatcher::onBackPressed, content = singletons.backIcon)
                Box(Modifier.weight(1f))
                if (!searchOpen.value) {
                    ShapeButton(onClick = { searchOpen.value = true }, content = singletons.searchIcon)
                    // Settings opens through selectTab like a tab does, so the page it leaves goes
                    // into the history.
                    ShapeButton(onClick = { selectTab(2) }, content = singletons.settingsIcon)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (selected.intValue) {
                    // The lambda runs when a device source is opened and records the device list
                    // page before it switches to the detail.
                    3 -> DeviceSourcesScreen(activity, deviceDetail) {
                        // Back closes the folder first, by way of the history.
                        pageHistory.value = pageHistory.value + pageEntry(selected.intValue, libraryCategory.intValue, selectedGroup.value,
                            homeFilter.intValue, folderReturnHome.value)
                        deviceDetail.value = true
                    }
                    // Settings receives back directly, so leaving it restores the page recorded
                    // when it opened.
                    2 -> SettingsScreen(activity, settingsScroll, reduceMotion, onBack = back)
                    0 -> HomePage(activity, homeSection, homeFilter, selectedPlaylist, playlistOpen, showPlayer)
                    // The row lambdas all receive the same navigation state, so opening a group
                    // from any row writes the same history entries.
                    1 -> LibraryPage(activity, libraryCategory, selectedGroup, libraryListState, libraryTrackInfo, groupRow = { groups, summaries ->
                        GroupRowContent(groups, summaries, activity, emptyMap(), libraryCategory, pageHistory, selected, selectedGroup, homeFilter,
                            folderReturnHome, searchOpen, showPlayer, selectedPlaylist, playlistOpen, deviceDetail, libraryListState)
                    }, albumRow = { albums, summaries ->
                        LibraryAlbumItem(albums, summaries, activity, libraryCategory, pageHistory, selected, selectedGroup, homeFilter,
                            folderReturnHome, searchOpen, showPlayer, selectedPlaylist, playlistOpen, deviceDetail, libraryListState, libraryCoverRevision)
                    }, folderRow = { folders, summaries, play, refreshedFolder, allLocal, sourceDeletion ->
                        ItemContent(folders, summaries, activity, null, activity.disabledFolders.value, libraryCoverRevision, libraryCategory,
                            pageHistory, selected, selectedGroup, homeFilter, folderReturnHome, searchOpen, showPlayer, selectedPlaylist,
                            playlistOpen, deviceDetail, libraryListState, play, folders.toSet(), false, activity::refreshLibraryFolder,
                            activity::setFolderEnabled, refreshedFolder, allLocal, sourceDeletion)
                    }, openGroup = {
                        openGroup(libraryCategory, searchOpen, showPlayer, selected, selectedGroup, homeFilter, folderReturnHome,
                            pageHistory, libraryListState, selectedPlaylist, playlistOpen, deviceDetail, it)
                    }, play = { id, ids ->
                        playLibraryRow(activity, activity::playPlaylist, id, ids)
                        showPlayer.value = true
                    })
                }
            }
        }
        // With both search and the player open, only the player shows. Search reappears when the
        // player closes.
        if (searchOpen.value && !showPlayer.value) {
            // Built on each recomposition over the shared search state. Calling it clears the
            // text, the filter and the saved screen state.
            val close = CloseSearchAction(searchState, searchOpen, searchText, searchFilter)
            // Built once per library state: new maps would restart the search on every recomposition.
            // Songs of disabled folders are left out.
            val local = activity.tracks.filterNot(activity::inDisabledFolder)
            // remember compares its key with equals, and lists compare by content. A freshly
            // filtered list holding the same tracks therefore keeps the cached groups.
            val albums = remember(local) { searchGroups(local, LibraryCategoryAlbums) }
            val artists = remember(local) { searchGroups(local, 2) }
            // Keyed by SEARCH_STATE, so the search screen's inner saveable state lives until
            // closeSearch removes it.
            searchState.SaveableStateProvider(SEARCH_STATE) {
                LibrarySearchScreen(
                    local = local, remote = activity.remoteTracks.toList(), albums = albums, artists = artists,
                    textColor = primary, secondaryColor = secondary, surfaceColor = surface, primaryColor = accent,
                    tertiaryColor = border, selectedColor = accent,
                    onClose = close,
                    onPlayLocal = { track ->
                        close()
                        playLibraryRow(activity, activity::playPlaylist, track.id, listOf(track.id))
                        showPlayer.value = true
                    },
                    onPlayRemote = { track -> close(); activity.playCatalog(track); showPlayer.value = true },
                    onGroup = { category, key ->
                        // Back from the group returns to the results, kept open under it.
                        pageHistory.value = pageHistory.value + pageEntry(selected.intValue, libraryCategory.intValue, selectedGroup.value,
                            homeFilter.intValue, folderReturnHome.value, searchOpen = true)
                        searchOpen.value = false
                        selected.intValue = 1
                        libraryCategory.intValue = category
                        selectedGroup.value = key
                    },
                    modifier = Modifier.fillMaxSize().background(background).statusBarsPadding(),
                    restoredText = searchText.value,
                    initialTab = searchFilter.intValue,
                    onSearchState = { text, tab -> searchText.value = text; searchFilter.intValue = tab },
                )
            }
        }
        // The bottom bar is hidden whenever the player covers the screen.
        if (!showPlayer.value) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                GlassNavigationBar(
                    tabs = tabLabels,
                    indices = tabIndices,
                    selectedIndex = selected.intValue,
                    isDark = false,
                    selectedColor = accent,
                    unselectedColor = secondary,
                    reduceMotion = reduceMotion.value,
                    compact = false,
                    onSelect = selectTab,
                )
            }
        } else {
            // Full-screen player overlay. The outer gesture handler is given the tab state as well
            // as showPlayer.
            Box(
                Modifier.fillMaxSize().background(surface).statusBarsPadding().pointerInput(Unit,
                    SwipeHomeGestureHandler(
                        pageHistory, searchState, searchOpen, searchText, searchFilter, selected, homeFilter,
                        libraryCategory, selectedGroup, folderReturnHome, deviceDetail, showPlayer,
                    )
                )
            ) {
                // Keyed on Unit, so the handler is created once. It only keeps the state objects
                // and reads their current values on each gesture.
                Box(Modifier.fillMaxSize().pointerInput(Unit, PageSwipeHandler(draggingPage, pageDrag, showLyricsPage, reduceMotion, gestureProgress))) {
                    // For example, at progress 0.25 the player page is shifted left by a quarter
                    // of the width and the lyrics page sits three quarters of the way in from the
                    // right.
                    val progress = gestureProgress.value ?: pageTransition.value
                    // The player page (progress 0) and the lyrics page (progress 1) slide across each other.
                    Box(Modifier.fillMaxSize().graphicsLayer { translationX = -progress * size.width }) {
                        // The queue and details pages replace the player page in the same sliding
                        // slot, and the queue page wins when both flags are set.
                        when {
                            showQueuePage.value -> QueuePage(activity)
                            showDetailsPage.value -> DetailsPage(activity)
                            else -> PlayerPage(activity, showQueuePage, showDetailsPage)
                        }
                    }
                    Box(Modifier.fillMaxSize().graphicsLayer { translationX = (1f - progress) * size.width }) {
                        LyricsPage(activity, showLyricsPage.value, reduceMotion)
                    }
                }
                // Calls playerBack directly, the same action that system back uses while the
                // player is open.
                ShapeButton(onClick = playerBack, content = MainActivitySingletons.backIconSmall)
            }
        }
    }
}

// One page of the back history, as JSON.
internal fun pageEntry(
    selected: Int, libraryCategory: Int, selectedGroup: String?, homeFilter: Int, folderReturnHome: Boolean,
    selectedPlaylist: String? = null, playlistOpen: Boolean = false, deviceDetail: Boolean = false,
    listIndex: Int = 0, listOffset: Int = 0, searchOpen: Boolean = false,
): String = JSONObject().put("selected", selected).put("searchOpen", searchOpen).put("libraryCategory", libraryCategory)
    .put("selectedGroup", selectedGroup ?: JSONObject.NULL).put("homeFilter", homeFilter)
    .put("folderReturnHome", folderReturnHome).put("selectedPlaylist", selectedPlaylist ?: JSONObject.NULL)
    .put("playlistOpen", playlistOpen).put("deviceDetail", deviceDetail)
    .put("listIndex", listIndex).put("listOffset", listOffset).toString()

// Steps back one page: closes the player or search, else returns to the last page of the history,
// else closes the open group, playlist or device detail, else goes to the home page.
internal fun backPage(
    selected: MutableIntState, playlistOpen: MutableState<Boolean>, deviceDetail: MutableState<Boolean>,
    pageHistory: MutableState<List<String>>, libraryCategory: MutableIntState, selectedGroup: MutableState<String?>,
    returnListPosition: MutableState<Pair<Int, Int>>, homeFilter: MutableIntState, folderReturnHome: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>, showPlayer: MutableState<Boolean>, selectedPlaylist: MutableState<String?>,
) {
    // The order of the branches decides what one press of back closes. For example, with a group
    // open and an empty history, the group is closed and the page stays where it is.
    when {
        showPlayer.value -> showPlayer.value = false
        searchOpen.value -> searchOpen.value = false
        pageHistory.value.isNotEmpty() -> {
            // Takes the newest entry and drops it, so repeated presses walk the history back in
            // order.
            val page = JSONObject(pageHistory.value.last())
            pageHistory.value = pageHistory.value.dropLast(1)
            selected.intValue = page.optInt("selected")
            libraryCategory.intValue = page.optInt("libraryCategory")
            // The isNull check keeps a stored null as null instead of the text "null".
            selectedGroup.value = page.optString("selectedGroup").takeUnless { page.isNull("selectedGroup") }
            homeFilter.intValue = page.optInt("homeFilter")
            folderReturnHome.value = page.optBoolean("folderReturnHome")
            selectedPlaylist.value = page.optString("selectedPlaylist").takeUnless { page.isNull("selectedPlaylist") }
            playlistOpen.value = page.optBoolean("playlistOpen")
            deviceDetail.value = page.optBoolean("deviceDetail")
            // Setting this pair triggers the LaunchedEffect in IxvaVexApp, which scrolls the
            // library list to the saved index.
            returnListPosition.value = page.optInt("listIndex") to page.optInt("listOffset")
            // Entries written by the search's group callback store true here, so back from that
            // group reopens the results.
            searchOpen.value = page.optBoolean("searchOpen")
        }
        // These branches are only reached with an empty history, and each one closes one thing per
        // press.
        selectedGroup.value != null -> selectedGroup.value = null
        selectedPlaylist.value != null || playlistOpen.value -> {
            selectedPlaylist.value = null
            playlistOpen.value = false
        }
        deviceDetail.value -> deviceDetail.value = false
        else -> selected.intValue = 0
    }
}

// Opens a group of the library (an album, artist or folder), leaving the current page and its
// scroll position in the history.
internal fun openGroup(
    libraryCategory: MutableIntState, searchOpen: MutableState<Boolean>, showPlayer: MutableState<Boolean>,
    selected: MutableIntState, selectedGroup: MutableState<String?>, homeFilter: MutableIntState,
    folderReturnHome: MutableState<Boolean>, pageHistory: MutableState<List<String>>, libraryListState: LazyListState,
    selectedPlaylist: MutableState<String?>, playlistOpen: MutableState<Boolean>, deviceDetail: MutableState<Boolean>,
    child: String,
) {
    // Records the page before the group is set, so the entry holds the page and group that were
    // open before it.
    commitLibraryRoute(searchOpen, showPlayer, pageHistory, libraryCategory, selected, selectedGroup, homeFilter, folderReturnHome,
        libraryListState, selectedPlaylist, playlistOpen, deviceDetail)
    // An empty group key is still non-null, so it counts as an open group for canGoBack and
    // backPage.
    selectedGroup.value = child
}

// Leaves the page as it stands in the history, with search and the player closed, before another library page opens.
internal fun commitLibraryRoute(
    searchOpen: MutableState<Boolean>, showPlayer: MutableState<Boolean>, pageHistory: MutableState<List<String>>,
    libraryCategory: MutableIntState, selected: MutableIntState, selectedGroup: MutableState<String?>, homeFilter: MutableIntState,
    folderReturnHome: MutableState<Boolean>, libraryListState: LazyListState, selectedPlaylist: MutableState<String?>,
    playlistOpen: MutableState<Boolean>, deviceDetail: MutableState<Boolean>,
) {
    // Includes the list's first visible index and offset, which backPage hands to
    // returnListPosition when this entry is popped.
    pageHistory.value = pageHistory.value + pageEntry(
        selected.intValue, libraryCategory.intValue, selectedGroup.value, homeFilter.intValue, folderReturnHome.value,
        selectedPlaylist.value, playlistOpen.value, deviceDetail.value,
        libraryListState.firstVisibleItemIndex, libraryListState.firstVisibleItemScrollOffset,
    )
    // Both are closed after the entry is written. The history entry keeps searchOpen as false, so
    // going back does not reopen search.
    searchOpen.value = false
    showPlayer.value = false
}

// Switches to page index, leaving the current one in the history, and resets search, the open
// group, the home filter and the device detail.
internal fun selectTab(
    pageHistory: MutableState<List<String>>, searchState: SaveableStateHolder, searchOpen: MutableState<Boolean>,
    searchText: MutableState<String>, searchFilter: MutableIntState, selected: MutableIntState,
    homeFilter: MutableIntState, libraryCategory: MutableIntState, selectedGroup: MutableState<String?>,
    folderReturnHome: MutableState<Boolean>, deviceDetail: MutableState<Boolean>, index: Int,
) {
    // Writes an entry only when something changes. Tapping the current tab with no group or device
    // detail open adds nothing to the history.
    if (index != selected.intValue || selectedGroup.value != null || deviceDetail.value) {
        pageHistory.value = pageHistory.value + pageEntry(
            selected.intValue, libraryCategory.intValue, selectedGroup.value, homeFilter.intValue,
            folderReturnHome.value, deviceDetail = deviceDetail.value,
        )
    }
    // Unlike the search's group callback, this clears the search text and filter as well as
    // closing search.
    closeSearch(searchState, searchOpen, searchText, searchFilter)
    selectedGroup.value = null
    homeFilter.intValue = 0
    folderReturnHome.value = false
    deviceDetail.value = false
    // Set last, after the group and filters are cleared, so the new page never shows the old
    // group.
    selected.intValue = index
}

// Closes the player's queue, details or lyrics page, else the player.
internal fun backPlayer(
    showQueuePage: MutableState<Boolean>, showDetailsPage: MutableState<Boolean>,
    showLyricsPage: MutableState<Boolean>, showPlayer: MutableState<Boolean>,
) {
    // Closes one layer per call, checking queue, then details, then lyrics. Only when none of them
    // is open does the player close.
    when {
        showQueuePage.value -> showQueuePage.value = false
        showDetailsPage.value -> showDetailsPage.value = false
        showLyricsPage.value -> showLyricsPage.value = false
        else -> showPlayer.value = false
    }
}

// Closes search and forgets its text, filter and saved screen state.
internal fun closeSearch(
    searchState: SaveableStateHolder, searchOpen: MutableState<Boolean>,
    searchText: MutableState<String>, searchFilter: MutableIntState,
) {
    searchOpen.value = false
    searchText.value = ""
    searchFilter.intValue = 0
    // Removing the saved state drops anything the search screen kept under SEARCH_STATE, such as
    // its scroll position.
    searchState.removeState(SEARCH_STATE)
}

// The navigation state as JSON, saved when the activity may be destroyed and read back by IxvaVexApp.
internal fun navigationSnapshot(
    homeScroll: ScrollState, settingsScroll: ScrollState, libraryListState: LazyListState,
    selected: MutableIntState, libraryCategory: MutableIntState, selectedGroup: MutableState<String?>,
    homeFilter: MutableIntState, folderReturnHome: MutableState<Boolean>, searchOpen: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>, selectedPlaylist: MutableState<String?>, playlistOpen: MutableState<Boolean>,
    deviceDetail: MutableState<Boolean>, pageHistory: MutableState<List<String>>, searchText: MutableState<String>,
    searchFilter: MutableIntState, libraryTrackInfo: MutableState<String?>, offlineTab: MutableIntState,
    serverRoute: MutableState<String?>, navigationNas: State<String>, addingServer: MutableState<Boolean>,
    homeSection: MutableIntState, showQueuePage: MutableState<Boolean>, showDetailsPage: MutableState<Boolean>,
    showLyricsPage: MutableState<Boolean>,
): JSONObject = JSONObject()
    .put("homeScroll", homeScroll.value).put("settingsScroll", settingsScroll.value)
    .put("libraryIndex", libraryListState.firstVisibleItemIndex).put("libraryOffset", libraryListState.firstVisibleItemScrollOffset)
    .put("selected", selected.intValue).put("libraryCategory", libraryCategory.intValue)
    .put("selectedGroup", selectedGroup.value ?: JSONObject.NULL).put("homeFilter", homeFilter.intValue)
    .put("folderReturnHome", folderReturnHome.value).put("searchOpen", searchOpen.value).put("showPlayer", showPlayer.value)
    .put("selectedPlaylist", selectedPlaylist.value ?: JSONObject.NULL).put("playlistOpen", playlistOpen.value)
    .put("deviceDetail", deviceDetail.value).put("pageHistory", JSONArray(pageHistory.value))
    .put("searchText", searchText.value).put("searchFilter", searchFilter.intValue)
    .put("libraryTrackInfo", libraryTrackInfo.value ?: JSONObject.NULL).put("offlineTab", offlineTab.intValue)
    .put("serverRoute", serverRoute.value ?: JSONObject.NULL).put("navigationNas", navigationNas.value)
    .put("addingServer", addingServer.value).put("homeSection", homeSection.intValue)
    .put("showQueuePage", showQueuePage.value).put("showDetailsPage", showDetailsPage.value)
    .put("showLyricsPage", showLyricsPage.value)

// Opens a library group from its row, as openGroup does.
internal fun appGroupClick(
    group: String, libraryCategory: MutableIntState, searchOpen: MutableState<Boolean>, showPlayer: MutableState<Boolean>,
    selected: MutableIntState, selectedGroup: MutableState<String?>, homeFilter: MutableIntState, folderReturnHome: MutableState<Boolean>,
    pageHistory: MutableState<List<String>>, libraryListState: LazyListState, selectedPlaylist: MutableState<String?>,
    playlistOpen: MutableState<Boolean>, deviceDetail: MutableState<Boolean>,
): () -> Unit = OpenGroupAction(group, libraryCategory, searchOpen, showPlayer, selected, selectedGroup, homeFilter, folderReturnHome,
    pageHistory, libraryListState, selectedPlaylist, playlistOpen, deviceDetail)
