package com.ixvavex.android

private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a custom key.
     */
    override fun invoke(item: Any?): Any? = null
}
