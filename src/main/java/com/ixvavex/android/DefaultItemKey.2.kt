package com.ixvavex.android

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, whatever the item.
     */
    override fun invoke(item: Any?): Any? = null
}
