package com.ixvavex.android

// Function object that forwards to MainActivity.scanProgress.
private class LibraryScanProgress1(private val receiver: MainActivity) : Function2<Int, Int, Unit> {
    /**
     * Both Int arguments reach scanProgress in the same order.
     */
    override operator fun invoke(done: Int, total: Int) = receiver.scanProgress(done, total)
}
