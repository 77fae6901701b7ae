/*
 * Finds and reads files beside an audio file: lyrics named after it, and cover art from the names
 * sidecarNames gives. Both list the audio file's folder, choose entries by case-insensitive name,
 * and read them whole under a size cap.
 */
package com.ixvavex.android

import java.io.ByteArrayOutputStream

object SmbSidecar{
    /**
     * Returns null for empty files or files above limit; an empty chunk before the end throws
     * instead of looping.
     */
    fun read(connection:SmbConnection,path:String,limit:Long):ByteArray?=connection.open(path).use{if(it.size<=0||it.size>limit)return null;val output=ByteArrayOutputStream(it.size.toInt());var offset=0L;while(offset<it.size){val part=it.readAt(offset,minOf(65536L,it.size-offset).toInt());check(part.isNotEmpty()){"附属文件读取中断"};output.write(part);offset+=part.size}
        output.toByteArray()}
    fun lyricEntry(audioPath:String,entries:List<SmbEntry>):SmbEntry?{
        // For a/Song.mp3 it tries Song.krc, then Song.qrc, then Song.lrc.
        val name=audioPath.substringAfterLast('/').substringBeforeLast('.');return listOf("krc","qrc","lrc").firstNotNullOfOrNull{ext->entries.firstOrNull{!it.directory&&it.name.equals("$name.$ext",true)}}}
    fun lyrics(connection:SmbConnection,audioPath:String):ByteArray?{
        val entry=lyricEntry(audioPath,connection.list(audioPath.substringBeforeLast('/',"")))?:return null;return read(connection,entry.path,524288L)}
    private fun artworkEntries(entries:List<SmbEntry>,audioPath:String):List<SmbEntry>{
        val base=audioPath.substringAfterLast('/').substringBeforeLast('.').lowercase()
        // Of names that are equal apart from case, the last one listed wins.
        val byLower=entries.filterNot{it.directory}.associateBy{it.name.lowercase()}
        return sidecarNames(base,true).mapNotNull{byLower[it]}}
    fun artworkEntry(entries:List<SmbEntry>,audioPath:String=""):SmbEntry?=artworkEntries(entries,audioPath).firstOrNull()
    fun artwork(connection:SmbConnection,audioPath:String,preferred:String?=null,image:(ByteArray)->ByteArray?={it}):ByteArray?=firstReadableCover(preferred,{artworkEntries(connection.list(audioPath.substringBeforeLast('/',"")),audioPath).map{it.path}}){read(connection,it,2097152L)?.let(image)}
}
