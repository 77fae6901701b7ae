package com.ixvavex.android

class IndexedItemKey(
    private val key: Function2<*, *, *>,
    private val items: List<Any?>,
) : Function1<Any, Any?> {
    /**
     * Index must be an Int within items, and key must accept (Int, item); otherwise the cast or
     * lookup throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Any): Any? =
        (key as Function2<Any, Any?, Any?>).invoke(index, items[index as Int])
}
