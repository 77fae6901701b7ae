/*
 * Streams a file on an SMB share to Media3. open matches the smb URI to a saved profile, connects,
 * opens the file and fixes a byte window from offset to end; read serves that window from a buffer
 * refilled at most 64 KiB at a time; close releases the reader, then the connection.
 */
package com.ixvavex.android

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/**
 * Keeps the profiles on the URI's host, port and share whose root is blank, equals path, or is a
 * folder prefix of path, then takes the longest root. For example, roots Music and Music/Jazz with
 * path Music/Jazz/a.flac pick Music/Jazz.
 */
fun smbProfile(target: Uri, path: String, profiles: List<SavedSmb>): SavedSmb? =
    profiles.filter{it.host==target.host&&it.port==target.port&&it.share==target.pathSegments.firstOrNull()&&(it.root.isBlank()||path==it.root.trimEnd('/')||path.startsWith(it.root.trimEnd('/')+"/"))}.maxByOrNull{it.root.length}

class SmbDataSource(private val profiles:()->List<SavedSmb>):BaseDataSource(true){
    class Factory(private val profiles:()->List<SavedSmb>):DataSource.Factory{override fun createDataSource():DataSource=SmbDataSource(profiles)}
    private var connection:SmbConnection?=null;private var file:SmbReader?=null;private var uri:Uri?=null;private var offset=0L;private var end=0L;private var buffer=ByteArray(0);private var bufferOffset=0
    override fun open(dataSpec:DataSpec):Long{transferInitializing(dataSpec);val target=dataSpec.uri;require(target.scheme=="smb"&&target.userInfo==null){""}
        val segments=target.pathSegments;require(segments.size>=2){"无效的 SMB 文件路径"};val path=segments.drop(1).joinToString("/");val profile=smbProfile(target,path,profiles())?:error("未找到匹配的 SMB 共享")
        // If opening fails or the position check fails, the new connection is closed and the
        // fields keep their old values.
        val opened=SmbConnection.connect(profile.host,profile.share,profile.user,profile.password,profile.domain,profile.port);try{val audio=opened.open(path)
            require(dataSpec.position<=audio.size){"读取位置超出文件长度"};connection=opened;file=audio;uri=target;offset=dataSpec.position;end=if(dataSpec.length==C.LENGTH_UNSET.toLong())audio.size else minOf(audio.size,offset+dataSpec.length);buffer=ByteArray(0);bufferOffset=0;transferStarted(dataSpec);return end-offset}
        catch(error:Exception){opened.close();throw error}}
    override fun read(target:ByteArray,targetOffset:Int,length:Int):Int{if(length==0)return 0;if(offset>=end)return C.RESULT_END_OF_INPUT
        if(bufferOffset>=buffer.size){val reader=checkNotNull(file){""};buffer=reader.readAt(offset,minOf(65536L,end-offset).toInt());bufferOffset=0
            check(buffer.isNotEmpty()){""}}
        // Copies no more than was asked for, than is buffered, or than remains before end.
        val count=minOf(length.toLong(),minOf((buffer.size-bufferOffset).toLong(),end-offset)).toInt();buffer.copyInto(target,targetOffset,bufferOffset,bufferOffset+count);bufferOffset+=count;offset+=count;bytesTransferred(count);return count}
    override fun getUri()=uri
    override fun close(){if(connection!=null)transferEnded();try{file?.close()}finally{connection?.close()};connection=null;file=null;uri=null;buffer=ByteArray(0)}
}
