/*
 * Tests whether a PCM output format exactly matches a candidate format.
 */
package com.ixvavex.android

/**
 * True only for 16-bit, packed 24-bit, 32-bit or float PCM with a positive rate and mask that
 * equal the candidate's; other encodings, such as 8-bit PCM, never match.
 */
fun matchesUsbPcm(encoding: Int, sampleRate: Int, channelMask: Int, candidateEncoding: Int, candidateRate: Int, candidateMask: Int): Boolean =
    encoding in listOf(
        android.media.AudioFormat.ENCODING_PCM_16BIT,
        android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED,
        android.media.AudioFormat.ENCODING_PCM_32BIT,
        android.media.AudioFormat.ENCODING_PCM_FLOAT,
    ) && sampleRate > 0 && channelMask > 0 && encoding == candidateEncoding && sampleRate == candidateRate && channelMask == candidateMask
