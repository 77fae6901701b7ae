/*
 * Holds non-negative library counts; emptiness depends only on the track count.
 */
package com.ixvavex.shared

data class LibrarySummary(val trackCount: Int, val albumCount: Int, val artistCount: Int) {
    init { require(trackCount >= 0 && albumCount >= 0 && artistCount >= 0) }
    val isEmpty get() = trackCount == 0
}
