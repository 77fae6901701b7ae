package com.ixvavex.android

/**
 * Every item gets the same null content type, whatever it is.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
