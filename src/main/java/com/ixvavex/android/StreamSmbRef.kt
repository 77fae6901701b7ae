/*
 * Forwards an SMB profile and entry together to MainActivity.streamSmb unchanged.
 */
package com.ixvavex.android

internal class StreamSmbRef(private val activity: MainActivity) : Function2<SavedSmb, SmbEntry, Unit> { override fun invoke(profile: SavedSmb, entry: SmbEntry) { activity.streamSmb(profile, entry) } }
