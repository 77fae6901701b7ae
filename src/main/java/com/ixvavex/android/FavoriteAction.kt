package com.ixvavex.android

/**
 * Built on the activity, it hands the local track straight to favorite, unchanged. Built on a
 * callback and an id, it binds that id so each invoke forwards it to onFavorite.
 */
class FavoriteAction private constructor(
    private val activity: MainActivity?,
    private val onFavorite: ((String) -> Unit)?,
    private val id: String,
) : (LocalTrack) -> Unit, () -> Unit {
    constructor(activity: MainActivity) : this(activity, null, "")

    internal constructor(onFavorite: (String) -> Unit, id: String) : this(null, onFavorite, id)

    override fun invoke(track: LocalTrack) {
        activity!!.favorite(track)
    }

    override fun invoke() {
        onFavorite!!(id)
    }
}
