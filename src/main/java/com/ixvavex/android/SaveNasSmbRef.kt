/*
 * Forwards a name and SavedSmb profile to MainActivity.saveNas unchanged.
 */
package com.ixvavex.android

internal class SaveNasSmbRef(private val activity: MainActivity) : Function2<String, SavedSmb, Unit> { override fun invoke(name: String, profile: SavedSmb) { activity.saveNas(name, profile) } }
