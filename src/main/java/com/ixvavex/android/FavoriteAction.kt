package com.ixvavex.android

/**
 * Callback that hands the local track straight to favorite, unchanged.
 */
class FavoriteAction(
    private val activity: MainActivity,
) : (LocalTrack) -> Unit {
    override fun invoke(track: LocalTrack) {
        activity.favorite(track)
    }
}
