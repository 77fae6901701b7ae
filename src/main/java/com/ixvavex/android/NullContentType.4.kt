package com.ixvavex.android

// Default content type for lazy list items: none
private object NullContentType : (Any) -> Any? {
    /**
     * A null content type puts every item in one reuse pool.
     */
    override fun invoke(item: Any): Nothing? = null
}
