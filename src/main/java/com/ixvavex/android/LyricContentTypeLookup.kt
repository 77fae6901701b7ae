/*
 * Maps a list index to the content type of the lyric at that position.
 */
package com.ixvavex.android

class LyricContentTypeLookup(
    private val contentType: (OnlineLyric) -> Any?,
    private val items: List<OnlineLyric>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
