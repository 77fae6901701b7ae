/*
 * Wraps the activity's deleteMusic as a function value that receives a MusicDeletion plan.
 */
package com.ixvavex.android

class DeleteMusicAction(
    private val activity: MainActivity,
) : (MusicDeletion) -> Unit {
    override fun invoke(plan: MusicDeletion) {
        activity.deleteMusic(plan)
    }
}
