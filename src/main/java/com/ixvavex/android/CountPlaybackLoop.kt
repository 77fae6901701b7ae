/*
 * Repeats countPlayback on the activity every 500 ms until the calling coroutine is cancelled.
 */
package com.ixvavex.android

import kotlinx.coroutines.delay

suspend fun MainActivity.countPlaybackLoop() {
    while (true) {
        countPlayback()
        delay(500)
    }
}
