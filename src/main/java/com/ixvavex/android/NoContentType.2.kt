package com.ixvavex.android

/** Content type used when the list gives none: every item maps to null. */
private object NoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
