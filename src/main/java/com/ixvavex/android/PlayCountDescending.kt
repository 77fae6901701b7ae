/*
 * Orders ids by play count, highest first, with missing ids counting as zero; for counts 5 and 2
 * the comparison is negative, so 5 sorts first.
 */
package com.ixvavex.android

import kotlin.comparisons.compareValues

internal class PlayCountDescending(
    private val playCounts: Map<String, Int>
) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        val secondCount = playCounts[second] ?: 0
        return compareValues(secondCount, playCounts[first] ?: 0)
    }
}
