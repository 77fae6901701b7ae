/*
 * Pairs audio information with FLAC tags, which may be absent.
 */
package com.ixvavex.android

data class WebDavFlacMetadata(val audio: AudioInfo, val tags: FlacTags?)
