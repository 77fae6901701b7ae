/*
 * Suspending function value that delegates to inspectOriginalDeletion and returns its
 * MusicDeletion plan or null.
 */
package com.ixvavex.android

class InspectOriginalDeletionAction(
    private val activity: MainActivity,
) : suspend (LocalTrack) -> MusicDeletion? {
    override suspend fun invoke(track: LocalTrack): MusicDeletion? =
        activity.inspectOriginalDeletion(track)
}
