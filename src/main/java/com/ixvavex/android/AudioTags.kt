/*
 * Extracts song tag fields (title, artist, album, lyrics, album artist, year, disc and track) from
 * FLAC, RIFF/WAVE, MP3/AAC and MP4-family audio through a caller-supplied random-access reader,
 * and can also pull embedded ID3 artwork. The private readAudioTags prefetches up to the first 64
 * KiB as a window. It then picks a parser from the extension and the first 12 header bytes. Every
 * later read goes through ByteArray.readAt, which serves ranges from the window or the reader and
 * returns an empty array on any out-of-range or failed read. Parsers build results with tag and
 * combine sources with merge, where the first argument wins field by field. readId3Artwork reuses
 * the same walk, hooking the onId3 callback to receive each ID3v2 tag's span and decode its
 * picture frames separately.
 */
package com.ixvavex.android

import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.Id3Decoder
import com.ixvavex.shared.AlbumCatalog
import java.nio.ByteBuffer
import java.nio.charset.Charset

/** Version of the extracted tag fields; also names the remote tag part. */
internal const val AUDIO_TAG_SCHEMA = 4
/**
 * With the current schema this evaluates to "remote-tags-v4", so changing AUDIO_TAG_SCHEMA also
 * changes this name.
 */
internal const val REMOTE_TAG_PART = "remote-tags-v$AUDIO_TAG_SCHEMA"

/**
 * Returns null when the file is under 12 bytes, the format is not recognized or no field is found;
 * readAt(offset, count) should return up to count bytes at offset, and an empty result ends that
 * read.
 */
fun readAudioTags(
    name: String,
    size: Long,
    readAt: (Long, Int) -> ByteArray,
): FlacTags? = readAudioTags(name, size, readAt, onId3 = null)

/**
 * Returns a thumbnail of the embedded ID3 artwork, preferring the front cover.
 * At most 8 MiB of tag data is read.
 */
fun readId3Artwork(
    name: String,
    size: Long,
    readAt: (Long, Int) -> ByteArray,
): ByteArray? {
    var artwork: ByteArray? = null
    var foundFront = false
    // The budget is shared by all ID3 tags seen in one call; a tag longer than what remains is
    // skipped rather than truncated, so a single 9 MiB tag is ignored entirely.
    var budget = 8 * 1024 * 1024
    readAudioTags(name, size, readAt) { offset, length ->
        if (foundFront || length > budget) return@readAudioTags
        budget -= length
        val tag = ByteArray(length)
        var got = 0
        // Reads in 256 KiB pieces; an empty or oversized piece abandons this tag but keeps any
        // artwork already chosen.
        while (got < length) {
            val chunk = readAt(offset + got, minOf(256 * 1024, length - got))
            if (chunk.isEmpty() || chunk.size > length - got) return@readAudioTags
            chunk.copyInto(tag, got)
            got += chunk.size
        }
        // Only picture frames are decoded: APIC, or PIC in ID3v2.2.
        val metadata = Id3Decoder(Id3Decoder.FramePredicate { _, id0, id1, id2, id3 ->
            id0 == 'A'.code && id1 == 'P'.code && id2 == 'I'.code && id3 == 'C'.code ||
                id0 == 'P'.code && id1 == 'I'.code && id2 == 'C'.code
        }).decode(tag, length) ?: return@readAudioTags
        for (index in 0 until metadata.length()) {
            val frame = metadata.get(index) as? ApicFrame ?: continue
            // After the first usable picture, only front covers can replace it, so the result is
            // the first front cover if any, else the first picture for which cachedThumbnail
            // returns non-null.
            if (artwork != null && frame.pictureType != 3) continue
            val thumbnail = cachedThumbnail(frame.pictureData) ?: continue
            artwork = thumbnail
            // Picture type 3 is the front cover.
            if (frame.pictureType == 3) {
                foundFront = true
                break
            }
        }
    }
    // Null when there is no ID3 tag, no picture frame, or cachedThumbnail returned null for every
    // picture.
    return artwork
}

/** [onId3], when set, receives the offset and length of every ID3v2 tag that is found. */
private fun readAudioTags(
    name: String,
    size: Long,
    readAt: (Long, Int) -> ByteArray,
    onId3: ((Long, Int) -> Unit)?,
): FlacTags? {
    // ext is empty when the name has no dot.
    val ext = name.substringAfterLast('.', "").lowercase()
    if (size < 12) return null
    // One up-front read of at most 64 KiB; later reads that fall inside it are copied from it
    // instead of calling readAt.
    val window = readAt(0, minOf(65536L, size).toInt())
    fun at(offset: Long, count: Int): ByteArray = window.readAt(offset, size, readAt, count)
    val head = at(0, 12)
    if (head.size != 12) return null
    // A non-flac extension is still checked against its header, and a fLaC magic falls through to
    // the FLAC path below whatever the extension.
    if (ext != "flac") {
        if (!head.copyOfRange(0, 4).contentEquals("fLaC".toByteArray())) {
            val h = head.copyOfRange(0, 4).toString(Charsets.ISO_8859_1)
            // RIFF chunk scan.
            if (h in setOf("RIFF", "RF64", "BW64") &&
                head.copyOfRange(8, 12).toString(Charsets.ISO_8859_1) == "WAVE") {
                var off = 12L
                var dataBytes: Long? = null
                var result: FlacTags? = null
                // Bounded to 128 chunks; a truncated chunk header returns the fields gathered so
                // far.
                repeat(128) {
                    val frame = at(off, 8)
                    if (frame.size != 8) return result
                    val chunkId = String(frame, 0, 4, Charsets.ISO_8859_1)
                    var chunk = frame.readLeLong(4)
                    // RF64 keeps its real sizes in the ds64 chunk.
                    if (chunkId == "data" && chunk == 0xFFFFFFFFL) {
                        // A 0xFFFFFFFF data size without an earlier ds64 chunk stops the scan,
                        // because the data chunk's real end is unknown.
                        if (dataBytes == null) return result
                        chunk = dataBytes!!
                    }
                    // Rejects negative sizes and any chunk whose body would run past the file end.
                    if (chunk < 0 || chunk > size - off - 8) return result
                    val body = off + 8
                    // For a 5-byte chunk at off 12, body is 20 and end is 26, one pad byte past
                    // the data.
                    val end = body + chunk + (chunk and 1) // RIFF pads odd chunks
                    if (chunkId == "ds64" && h != "RIFF" && chunk >= 28) {
                        val ds64 = at(body, 16)
                        if (ds64.size == 16) {
                            // The data size is assembled from two little-endian 32-bit words at
                            // body offsets 8 (low half) and 12 (high half); plain RIFF files never
                            // use it.
                            dataBytes = ds64.readLeLong(8) or
                                (ds64.readLeLong(12) shl 32)
                        }
                    }
                    if (chunkId.equals("id3 ", ignoreCase = true)) {
                        // The ID3 chunk is parsed with its own size as the limit and becomes the
                        // primary source, so its fields win over LIST INFO fields whether INFO
                        // comes before or after it.
                        result = merge(id3(onId3, size, window, readAt, body, chunk), result)
                    }
                    // LIST bodies over 512 KiB are skipped, matching the largest count readAt
                    // accepts.
                    if (chunkId == "LIST" && chunk >= 4 && chunk <= 524288) {
                        val kind = at(body, 4)
                        if (kind.contentEquals("INFO".toByteArray())) {
                            // off + 12 starts after the 4-byte list type; a chunk of exactly 4
                            // gives count 0, which readAt answers with an empty array, so no
                            // entries are parsed.
                            val blob = at(off + 12, (chunk - 4).toInt())
                            val texts = mutableMapOf<String, String>()
                            var entry = 0
                            while (entry + 8 <= blob.size) {
                                val entryTag = String(blob, entry, 4,
                                    Charsets.ISO_8859_1)
                                // Entry sizes are unsigned 32-bit values; toInt turns any value
                                // above Int.MAX_VALUE negative, and the check below rejects that
                                // as well as lengths past the blob.
                                val entryLen = blob.readLeLong(entry + 4).toInt()
                                if (entryLen < 0 ||
                                    entryLen > blob.size - (entry + 8)) break
                                // Only fields that feed a song row.
                                if (entryTag in setOf("INAM", "IART", "IPRD",
                                        "ICRD", "ITRK")) {
                                    // Trailing NUL terminators are dropped before decoding.
                                    val raw = blob.copyOfRange(entry + 8,
                                        entry + 8 + entryLen)
                                        .dropLastWhile { it == 0.toByte() }
                                        .toByteArray()
                                    // UTF-8 when it decodes cleanly, otherwise another charset.
                                    val decoder = Charsets.UTF_8.newDecoder()
                                    // newDecoder reports malformed input by throwing rather than
                                    // replacing it, so runCatching yields null and the bytes are
                                    // read as ISO-8859-1.
                                    val text = (runCatching {
                                        decoder.decode(ByteBuffer.wrap(raw)).toString()
                                    }.getOrNull() ?: String(raw, Charset.forName("ISO-8859-1"))).trim()
                                    if (text.isNotEmpty()) texts[entryTag] = text
                                }
                                // RIFF entries are word-aligned.
                                entry += 8 + entryLen + (entryLen and 1)
                            }
                            // Earlier results stay primary here, so ID3 values already merged are
                            // kept.
                            result = merge(result, tag(
                                texts["INAM"], texts["IART"], texts["IPRD"],
                                year = texts["ICRD"],
                                trackNumber = AlbumCatalog.number(texts["ITRK"])))
                        }
                    }
                    off = end
                }
                return result
            }
            // An ftyp box at bytes 4..8 marks an MP4 container, so an MP4 file named .mp3 or .aac
            // skips this branch and ends up returning null.
            if (ext in setOf("mp3", "aac") &&
                head.copyOfRange(4, 8).toString(Charsets.ISO_8859_1) != "ftyp") {
                // An ID3v2 tag is looked for only at offset 0 and may span the whole file.
                var result = id3(onId3, size, window, readAt, 0, size)
                // An ID3v1 trailer fills in what the ID3v2 tag lacks.
                if (result?.title == null || result.artist == null ||
                    result.album == null || result.trackNumber <= 0) {
                    val trailer = at(size - 128, 128)
                    if (trailer.size == 128 &&
                        trailer.copyOfRange(0, 3).contentEquals("TAG".toByteArray())) {
                        // Fixed ID3v1 layout: 30-byte title, artist and album at 3, 33 and 63, and
                        // a 4-byte year at 93; a zero at 125 marks ID3v1.1, whose byte 126 is the
                        // track, so bytes 0 and 7 give track 7.
                        result = merge(result, tag(trailer.readField(3, 33),
                            trailer.readField(33, 63), trailer.readField(63, 93),
                            year = trailer.readField(93, 97),
                            trackNumber = if (trailer[125].toInt() == 0) trailer[126].toInt() and 0xff else 0))
                    }
                }
                return result
            }
            if (ext in setOf("m4a", "alac", "mp4", "m4b") &&
                head.copyOfRange(4, 8).toString(Charsets.ISO_8859_1) == "ftyp") {
                val fields = mutableMapOf<String, String>()
                walkAtoms(fields, size, window, readAt, 0, size, 0)
                // ©ART falls back to aART for the artist, while aART alone fills albumArtist.
                return tag(fields["©nam"],
                    fields["©ART"] ?: fields["aART"], fields["©alb"],
                    lyrics = fields["©lyr"], albumArtist = fields["aART"],
                    year = fields["©day"], discNumber = AlbumCatalog.number(fields["disk"]),
                    trackNumber = AlbumCatalog.number(fields["trkn"]))
            }
            // Other extensions with a non-fLaC header yield no tags.
            return null
        }
    }
    // A leading ID3v2 tag is skipped to reach the FLAC stream.
    var without = 0L
    if (head.copyOfRange(0, 3).contentEquals("ID3".toByteArray())) {
        val synchsafe = head.sliceArray(6..9)
        // If any size byte has its top bit set, without stays 0 and the FLAC reader starts at
        // offset 0.
        if (synchsafe.all { it.toInt() and 0x80 == 0 }) {
            // Size bytes 00 00 02 01 give 257, so without is 267, or 277 when a v2.4 tag sets its
            // footer flag.
            without = 10L + synchsafe.readSynchsafe(0) +
                // An ID3v2.4 footer adds another 10 bytes.
                if (head[3].toInt() == 4 && head[5].toInt() and 0x10 != 0) 10 else 0
        }
    }
    // At least 4 bytes must remain after the skipped tag, or no FLAC read happens.
    val embedded = if (without <= size - 4) {
        // Offsets passed to readFlacTags are relative to the stream start; counts are clipped to
        // the bytes left, and a clip to zero or below makes readAt return an empty array.
        readFlacTags { offset, count ->
            val real = without + offset
            window.readAt(real, size, readAt,
                minOf(count.toLong(), size - without - offset).toInt())
        }
    } else {
        null
    }
    // With a leading ID3 tag, FLAC fields win and the tag at offset 0 only fills gaps; this is
    // also where onId3 sees that tag.
    if (without > 0) return merge(embedded, id3(onId3, size, window, readAt, 0, size))
    return embedded
}

/** Reads [count] bytes at [offset], from this prefetched head when it covers the range. */
private fun ByteArray.readAt(
    offset: Long,
    size: Long,
    source: (Long, Int) -> ByteArray,
    count: Int,
): ByteArray {
    // Rejects negative offsets, counts outside 1..512 KiB and ranges past size; comparing offset >
    // size - count avoids overflowing offset + count. Callers detect failure by checking the
    // returned length.
    if (offset < 0 || count !in 1..524288 || offset > size - count) {
        return ByteArray(0)
    }
    // With a 65536-byte window, offset 100 and count 12 copy window bytes 100..112.
    if (offset + count <= this.size) {
        val start = offset.toInt()
        return copyOfRange(start, start + count)
    }
    val result = ByteArray(count)
    var got = 0
    while (got < count) {
        // Otherwise the whole range comes from source in 64 KiB pieces, even the part that lies
        // inside the window.
        val chunk = source(offset + got, minOf(65536, count - got))
        // An empty piece, or one larger than requested, fails the entire read.
        if (chunk.isEmpty() || chunk.size > count - got) return ByteArray(0)
        chunk.copyInto(result, got)
        got += chunk.size
    }
    return result
}

/**
 * Reads four bytes as an unsigned little-endian 32-bit value into a Long; bytes 10 00 00 00 give
 * 16.
 */
private fun ByteArray.readLeLong(offset: Int): Long =
    (0..3).fold(0L) { value, index -> value or ((this[offset + index].toLong() and 255) shl (8 * index)) }

/**
 * Reads four bytes as an unsigned big-endian 32-bit value; 00 00 01 00 gives 256.
 */
private fun ByteArray.readBe(offset: Int): Long =
    (0..3).fold(0L) { value, index -> (value shl 8) or (this[index + offset].toLong() and 255) }

private fun tag(title: String?, artist: String?, album: String?,
                lyrics: String? = null, albumArtist: String? = null,
                year: String? = null, discNumber: Int = 0, trackNumber: Int = 0): FlacTags? {
    // The emptiness check uses albumYear's result, so a year it maps to null does not keep an
    // otherwise empty tag alive.
    val normalizedYear = albumYear(year)
    return if (title == null && artist == null && album == null && lyrics == null &&
        albumArtist == null && normalizedYear == null &&
        discNumber == 0 && trackNumber == 0)
        null else FlacTags(title, artist, album, lyrics, albumArtist, normalizedYear, discNumber, trackNumber)
}

/** Fills the gaps in [primary] from [fallback]. */
private fun merge(primary: FlacTags?, fallback: FlacTags?): FlacTags? {
    // Numbers use 0 for absent: a positive primary value wins, else the fallback's, which may be
    // 0; primary track 0 and fallback track 5 give 5.
    val discNumber = when {
        primary != null && primary.discNumber > 0 -> primary.discNumber
        fallback != null -> fallback.discNumber
        else -> 0
    }
    val trackNumber = when {
        primary != null && primary.trackNumber > 0 -> primary.trackNumber
        fallback != null -> fallback.trackNumber
        else -> 0
    }
    // Because the result goes through tag, merging two nulls or two empty results gives null.
    return tag(primary?.title ?: fallback?.title,
        primary?.artist ?: fallback?.artist,
        primary?.album ?: fallback?.album,
        primary?.lyrics ?: fallback?.lyrics,
        primary?.albumArtist ?: fallback?.albumArtist,
        primary?.year ?: fallback?.year,
        discNumber, trackNumber)
}

/**
 * Takes seven bits from each of four bytes, most significant first, so 00 00 02 01 gives 257; top
 * bits are dropped, so callers check them first.
 */
private fun ByteArray.readSynchsafe(offset: Int): Int =
    (offset until offset + 4).fold(0) { value, index ->
        (value shl 7) or (this[index].toInt() and 127) }

/**
 * available caps the tag's total size: the whole file for a tag at offset 0, or the chunk size
 * inside RIFF.
 */
private fun id3(onId3: ((Long, Int) -> Unit)?, size: Long, window: ByteArray,
                readAt: (Long, Int) -> ByteArray, start: Long, available: Long): FlacTags? {
    fun fileAt(offset: Long, count: Int): ByteArray = window.readAt(offset, size, readAt, count)
    val head = fileAt(start, 10)
    if (head.size != 10 || !head.copyOfRange(0, 3).contentEquals("ID3".toByteArray())) return null
    val major = head[3].toInt() and 0xff
    if (major !in 2..4) return null
    val synchsafe = head.sliceArray(6..9)
    if (synchsafe.any { it.toInt() and 0x80 != 0 }) return null
    // A zero length or a length past the available bytes cannot hold a readable frame.
    val length = head.readSynchsafe(6)
    // Header size 257 needs available of at least 267.
    if (length <= 0 || length + 10L > available) return null
    // Reported before any frame is parsed, so the artwork reader sees the tag even if no text
    // frame in it is usable; the span is the header plus body, without a v2.4 footer.
    onId3?.invoke(start, length + 10)

    var cursor = start + 10
    val end = cursor + length
    val flags = head[5].toInt() and 0xff
    // The extended header is skipped: a v2.4 size counts itself, a v2.3 size leaves out its four size bytes.
    if (flags and 0x40 != 0 && major >= 3 && length >= 4) {
        val extended = fileAt(cursor, 4)
        if (extended.size != 4) return null
        // A v2.3 extended size of 6 advances the cursor by 10.
        cursor += if (major == 4) extended.readSynchsafe(0).toLong() else 4 + extended.readBe(0)
    }
    val frames = mutableMapOf<String, String>()
    for (frameIndex in 0 until 256) {
        val headerLength = if (major == 2) 6 else 10
        if (cursor + headerLength > end) break
        val frame = fileAt(cursor, headerLength)
        // A zero first byte marks padding, which ends the frame list.
        if (frame.size != headerLength || frame[0].toInt() == 0) break
        val id = String(frame, 0, if (major == 2) 3 else 4, Charsets.ISO_8859_1)
        // v2.2 sizes are 24-bit big-endian, v2.4 sizes are synchsafe, and v2.3 sizes are plain
        // 32-bit big-endian.
        val frameSize = when (major) {
            2 -> ((frame[3].toInt() and 255) shl 16) or ((frame[4].toInt() and 255) shl 8) or
                (frame[5].toInt() and 255)
            4 -> frame.readSynchsafe(4)
            else -> frame.readBe(4).toInt()
        }
        // A frame that runs past the tag end stops the scan; frames already read are kept.
        if (frameSize < 0 || cursor + headerLength + frameSize > end) break
        // Frames outside 2..64 KiB or with an unlisted id are stepped over without reading their
        // bodies.
        val wanted = frameSize in 2..65536 && id in setOf("TIT2", "TT2", "TPE1", "TP1",
            "TPE2", "TP2", "TALB", "TAL", "USLT", "ULT", "TDRC", "TDRL", "TYER", "TYE", "TPOS",
            "TPA", "TRCK", "TRK")
        if (!wanted) {
            cursor += headerLength + frameSize
            continue
        }
        val body = fileAt(cursor + headerLength, frameSize)
        if (body.size != frameSize) break

        val encoding = body[0].toInt() and 0xff
        val charset = when (encoding) {
            0 -> Charsets.ISO_8859_1
            1 -> Charsets.UTF_16 // A BOM selects endianness; absent BOM defaults UTF-16 BE.
            2 -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }
        // value is the index where the text starts; 1 skips the encoding byte.
        var value = 1
        // Lyrics skip the language code and the descriptor up to its
        // terminator, which is two bytes wide in UTF-16.
        if (id == "USLT" || id == "ULT") {
            val step = if (encoding == 1 || encoding == 2) 2 else 1
            // Index 4 is past the encoding byte and the 3-byte language code; with encoding 0,
            // "eng" and descriptor "ab" followed by 0, the terminator is at 6 and the text starts
            // at 7.
            var at = 4
            while (at + step <= frameSize && !(0 until step).all { body[at + it].toInt() == 0 }) {
                at += step
            }
            // Capped so that a missing terminator gives empty text rather than an out-of-range
            // copy.
            value = minOf(at + step, frameSize)
        }
        // Only the first NUL-separated value is kept, so a multi-value v2.4 frame yields its first
        // entry.
        val parts = String(body.copyOfRange(value, frameSize), charset).trim('\u0000', ' ')
            .substringBefore('\u0000')
        // The first frame of each id wins over any repeats.
        if (parts.isNotBlank()) frames.putIfAbsent(id, parts)
        cursor += headerLength + frameSize
    }
    // Artist falls back to TPE2/TP2, which also fills albumArtist; year prefers TDRC, then TDRL,
    // TYER and TYE.
    return tag(frames["TIT2"] ?: frames["TT2"],
        frames["TPE1"] ?: frames["TP1"] ?: frames["TPE2"] ?: frames["TP2"],
        frames["TALB"] ?: frames["TAL"], frames["USLT"] ?: frames["ULT"],
        frames["TPE2"] ?: frames["TP2"],
        frames["TDRC"] ?: frames["TDRL"] ?: frames["TYER"] ?: frames["TYE"],
        AlbumCatalog.number(frames["TPOS"] ?: frames["TPA"]),
        AlbumCatalog.number(frames["TRCK"] ?: frames["TRK"]))
}

/**
 * Used for ID3v1 fixed-width fields; padding NULs and spaces are trimmed, and a blank field gives
 * null.
 */
private fun ByteArray.readField(start: Int, end: Int): String? =
    String(this, start, end - start, Charsets.ISO_8859_1).trim('\u0000', ' ').ifBlank { null }

/** Walks MP4 atoms, descending only into the metadata containers,
 * and collects their items into [tags]. */
private fun walkAtoms(tags: MutableMap<String, String>, size: Long,
                      window: ByteArray,
                      readAt: (Long, Int) -> ByteArray,
                      start: Long, end: Long, depth: Int) {
    // The depth limit bounds recursion on nested or malformed boxes.
    if (depth > 5) return
    fun fileAt(offset: Long, count: Int): ByteArray = window.readAt(offset, size, readAt, count)
    var position = start
    // At most 256 atoms per level.
    repeat(256) {
        if (position + 8 > end) return
        val header = fileAt(position, 8)
        if (header.size != 8) return
        var atomSize = header.readBe(0)
        val headerSize = if (atomSize == 1L) 16 else 8
        if (atomSize == 1L) {
            // A size of 1 means a 64-bit size follows the type.
            val extended = fileAt(position + 8, 8)
            if (extended.size != 8) return
            atomSize = (0..7).fold(0L) { value, index ->
                (value shl 8) or (extended[index].toLong() and 255) }
        } else if (atomSize == 0L) atomSize = end - position // runs to the end of the parent
        // An atom smaller than its header or extending past its parent ends this level; the lower
        // bound also guarantees that position always advances.
        if (atomSize < headerSize || atomSize > end - position) return
        val type = String(header, 4, 4, Charsets.ISO_8859_1)
        val child = position + headerSize
        if (type in setOf("moov", "udta", "ilst")) {
            walkAtoms(tags, size, window, readAt, child, position + atomSize, depth + 1)
        } else if (type == "meta") {
            // ISO-base metadata starts with mandatory version/flag bytes.
            walkAtoms(tags, size, window, readAt, child + 4, position + atomSize, depth + 1)
        } else if (depth > 0 && type in setOf("©nam", "©ART", "aART", "©alb",
                "©lyr", "©day", "trkn", "disk")) {
            // These 16 bytes are the data atom's size and type, then a 4-byte type indicator whose
            // last byte is checked below, then 4 more bytes before the value.
            val data = fileAt(child, 16)
            if (data.size == 16 && String(data, 4, 4, Charsets.ISO_8859_1) == "data") {
                val payload = data.readBe(0)
                // payload is the data atom's full size including those 16 bytes, so 17 keeps at
                // least one value byte, and the cap matches readAt's limit.
                if (payload in 17L..524288L && payload <= atomSize - headerSize) {
                    val bytes = fileAt(child + 16, (payload - 16).toInt())
                    val value = when {
                        // trkn and disk keep a big-endian number at value bytes 2..3, so 00 00 00
                        // 05 00 0C gives "5"; the total after it is ignored.
                        type == "disk" || type == "trkn" ->
                            bytes.takeIf { it.size >= 4 }?.let {
                                ((it[2].toInt() and 255) * 256 + (it[3].toInt() and 255)).toString()
                            }
                        // Type 2 is UTF-16BE; anything else is read as UTF-8.
                        else -> bytes.toString(if (data[11].toInt() == 2)
                            Charsets.UTF_16BE else Charsets.UTF_8).trim('\u0000', ' ').ifBlank { null }
                    }
                    // The first value for each item wins.
                    value?.let { tags.putIfAbsent(type, it) }
                }
            }
        }
        position += atomSize
    }
}
