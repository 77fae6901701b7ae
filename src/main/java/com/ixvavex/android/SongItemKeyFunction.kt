/*
 * Resolves a song row's key by applying key to items at index.
 */
package com.ixvavex.android

internal class SongItemKeyFunction(private val key: Function1<Any?, Any>, private val items: List<*>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
