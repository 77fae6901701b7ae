package com.ixvavex.android

object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, null included, so no item has a key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
