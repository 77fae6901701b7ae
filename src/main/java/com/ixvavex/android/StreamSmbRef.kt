package com.ixvavex.android

/**
 * The saved SMB source and the entry are forwarded together, source first.
 */
internal class StreamSmbRef(private val activity: MainActivity) : Function2<SavedSmb, SmbEntry, Unit> { override fun invoke(p1: SavedSmb, p2: SmbEntry) { activity.streamSmb(p1, p2) } }
