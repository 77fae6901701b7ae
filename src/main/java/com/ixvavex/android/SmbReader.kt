/*
 * Wraps an open SMB file with its size, a change marker and bounded positional reads.
 */
package com.ixvavex.android

import com.hierynomus.smbj.share.File
import java.io.Closeable

class SmbReader(private val file:File):Closeable{
    val size:Long get()=file.fileInformation.standardInformation.endOfFile
    val version:String get()="${size}:${file.fileInformation.basicInformation.lastWriteTime.toEpochMillis()}"
    /**
     * A negative read result becomes an empty array; otherwise the copy is cut to the bytes
     * actually read.
     */
    fun readAt(offset:Long,length:Int):ByteArray{require(offset>=0&&length in 1..65536);val buffer=ByteArray(length);val read=file.read(buffer,offset,0,length);return if(read<0)ByteArray(0)else buffer.copyOf(read)}
    override fun close()=file.close()
}
