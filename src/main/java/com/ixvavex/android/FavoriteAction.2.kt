package com.ixvavex.android

/**
 * Binds one id so each invoke forwards it to onFavorite.
 */
internal class FavoriteAction(
    private val onFavorite: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onFavorite(id)
    }
}
