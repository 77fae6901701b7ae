package com.ixvavex.android

/** Maps a list index to the key of the item at that index. */
private class ItemKey(
    private val key: (LocalTrack) -> Any,
    private val items: List<LocalTrack>,
) : (Int) -> Any {

    /**
     * Compose lazy lists reject duplicate keys, so key must be unique per track.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
