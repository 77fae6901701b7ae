/*
 * Content-type function that ignores its item and always returns null.
 */
package com.ixvavex.android

internal object NullItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
