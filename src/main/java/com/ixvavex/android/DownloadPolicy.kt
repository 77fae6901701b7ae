/*
 * Sizes of zero or less always pass; others must fit under the cap (0 means no cap) and within
 * half the free space.
 */
package com.ixvavex.android

fun capacityAllows(current: Long, incoming: Long, maxMiB: Int, free: Long): Boolean = incoming <= 0 || (
    (maxMiB == 0 || current <= maxMiB.toLong() * 1024 * 1024 - incoming) &&
        free / 2 >= incoming
    )
