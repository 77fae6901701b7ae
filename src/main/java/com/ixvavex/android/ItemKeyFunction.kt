/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.ixvavex.android

internal class ItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
