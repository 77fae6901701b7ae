/*
 * Forwards a name and SavedWebDav profile to MainActivity.saveNas unchanged.
 */
package com.ixvavex.android

internal class SaveNasWebDavRef(private val activity: MainActivity) : Function2<String, SavedWebDav, Unit> { override fun invoke(name: String, profile: SavedWebDav) { activity.saveNas(name, profile) } }
