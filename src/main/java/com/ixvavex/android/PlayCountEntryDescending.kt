/*
 * Orders play-count entries highest count first by passing the second entry's value to
 * compareValues first.
 */
package com.ixvavex.android

import kotlin.comparisons.compareValues

internal class PlayCountEntryDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(
        first: Map.Entry<String, Int>,
        second: Map.Entry<String, Int>
    ): Int = compareValues(second.value, first.value)
}
