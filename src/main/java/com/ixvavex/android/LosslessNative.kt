/*
 * JNI bindings to the ixvavex_dts library, which is loaded when the object first initializes; open
 * fills its result array and returns a status.
 */
package com.ixvavex.android

object LosslessNative {
    external fun open(type: Int, size: Long, source: LosslessDataSource.Input, result: LongArray): Int
    external fun read(pointer: Long, position: Long, output: ByteArray, offset: Int, length: Int): Int
    external fun close(pointer: Long)

    init {
        System.loadLibrary("ixvavex_dts")
    }
}
