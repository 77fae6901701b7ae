package com.ixvavex.android

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class ItemKeyLambda<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; a null key is returned unchanged.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
