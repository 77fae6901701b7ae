package com.ixvavex.android

// Default per-item lookup: every item maps to null.
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returning Nothing? lets this stand in for any nullable per-item lookup.
     */
    override fun invoke(item: Any?): Nothing? = null
}
