package com.ixvavex.android

/**
 * Forwards each batch of scanned tracks to [MainActivity.publishScanBatch].
 */
internal class ScanBatchPublisher(
    private val activity: MainActivity,
) : (List<RemoteTrack>) -> Unit {
    /**
     * Each scanned batch is passed on unchanged.
     */
    override fun invoke(tracks: List<RemoteTrack>) {
        activity.publishScanBatch(tracks)
    }
}
