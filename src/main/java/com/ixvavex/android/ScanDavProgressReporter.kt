package com.ixvavex.android

/** Bound reference that reports scan progress. */
private fun MainActivity.scanDavProgressReporter(): (Int, Int) -> Unit = ::scanProgress
