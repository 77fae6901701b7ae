package com.ixvavex.android

class PlayCountDescending<T> : Comparator<Map.Entry<*, Int>> {
    /**
     * Arguments are swapped, so higher counts sort first; equal counts compare equal.
     */
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int =
        compareValues(b.value, a.value)
}
