package com.ixvavex.android

// Function object that forwards to MainActivity.scanProgress.
private class LibraryScanProgress2(private val receiver: MainActivity) : Function2<Int, Int, Unit> {
    /**
     * Behaves exactly like LibraryScanProgress1, forwarding both Ints in order.
     */
    override operator fun invoke(done: Int, total: Int) = receiver.scanProgress(done, total)
}
