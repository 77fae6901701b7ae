/*
 * Pairs a source's key and display strings with its open and scan callbacks.
 */
package com.ixvavex.android

private data class SourceRow(val key: String, val kind: String, val detail: String, val status: String, val open: () -> Unit, val scan: () -> Unit)
