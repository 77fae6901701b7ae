package com.ixvavex.android

// Suspending function object that forwards to MainActivity.saveSearchedCover.
internal class SaveSearchedCoverFunction(private val receiver: MainActivity) : suspend (String?, ByteArray?) -> Unit {
    /**
     * Both arguments may be null, and saveSearchedCover receives them as given.
     */
    override suspend operator fun invoke(key: String?, image: ByteArray?) = receiver.saveSearchedCover(key, image)
}
