/*
 * Passes the candidate's synced value to lyrics.select for the id.
 */
package com.ixvavex.android

internal suspend fun MainActivity.selectPreviousLyrics(id: String, candidate: OnlineLyric) = lyrics.select(id, candidate.synced)
