/*
 * Function object returning the id of a discovered NAS.
 */
package com.ixvavex.android

private object NasIdGetter : (DiscoveredNas) -> String {
    override fun invoke(nas: DiscoveredNas): String = nas.id
}
