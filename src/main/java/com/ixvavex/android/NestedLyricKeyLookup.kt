/*
 * Maps an index to the key produced for the lyric stored there.
 */
package com.ixvavex.android

class NestedLyricKeyLookup(
    private val key: (OnlineLyric) -> Any,
    private val items: List<OnlineLyric>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
