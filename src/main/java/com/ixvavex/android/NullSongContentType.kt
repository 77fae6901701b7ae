/*
 * Returns null as the content type for any song item given.
 */
package com.ixvavex.android

internal object NullSongContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
