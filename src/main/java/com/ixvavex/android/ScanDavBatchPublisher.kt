package com.ixvavex.android

/** Bound reference that publishes each scanned batch. */
private fun MainActivity.scanDavBatchPublisher(): (List<RemoteTrack>) -> Unit = ::publishScanBatch
