/*
 * Kotlin bindings, loaded with the ixvavex_dts native library, that probe DTS-in-WAV data, build
 * its header and decode it.
 */
package com.ixvavex.android

/** DTS-in-WAV 的 native 探测与解码。 */
object DtsWaveNative {
    external fun probe(input: ByteArray, length: Int, fields: IntArray): Int
    external fun header(fields: IntArray): ByteArray
    external fun decode(fields: IntArray, input: ByteArray, frames: Int, preroll: Int, output: ByteArray): Int
    init { System.loadLibrary("ixvavex_dts") }
}
