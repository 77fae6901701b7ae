/*
 * A key function that returns null for every item, whatever it receives.
 */
package com.ixvavex.android

private object AlbumNullItemKey : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
