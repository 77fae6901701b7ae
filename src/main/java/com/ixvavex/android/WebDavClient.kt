/*
 * Wraps one WebDAV directory on an HTTP server, reached through OkHttp with a fixed Basic
 * credential. Every address is first checked by validate against the normalized root: same scheme,
 * host and port, no user info, query or fragment, no dot segments, and a path under the root.
 * PROPFIND listings and sync-collection REPORTs are parsed into entries and changed paths. Range
 * reads go from openRange to readRange to readRangeWithRecovery, and audioTags and size build on
 * them. download resumes through a sidecar validator file, and replaceTags uses these parts to
 * edit a file, upload it under a temporary name, verify it and swap it in by MOVE, rolling back to
 * a backup on failure.
 */
package com.ixvavex.android

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * One instance serves one root directory; the Authorization value is computed once and sent on
 * every request except an unauthenticated list.
 */
internal class WebDavClient(
    private val baseUrl: String,
    user: String,
    password: String,
    private val client: OkHttpClient = defaultWebDavHttp,
) {
    private val root = URI(baseUrl.trimEnd('/') + "/").also {
        require(it.scheme in setOf("http", "https") && it.host != null &&
            it.rawUserInfo == null && it.rawQuery == null && it.rawFragment == null &&
            safePath(it)
        ) { "需要 HTTP 或 HTTPS WebDAV 目录地址" }
    }

    private val auth = Credentials.basic(user, password)

    /**
     * Issues PROPFIND with Depth 1 and returns the directory's children, because parse drops the
     * entry for the directory itself. Passing authenticate = false omits the Authorization header.
     */
    fun list(url: String = baseUrl, authenticate: Boolean = true): List<DavEntry> {
        // For baseUrl, the normalized root is used so that the trailing slash is present; other
        // addresses must pass validate.
        val directory = if (url == baseUrl) root else URI(url); validate(directory)
        // Requests exactly the five properties that parse collects.
        val body = """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:displayname/><d:resourcetype/><d:getcontentlength/><d:getetag/><d:getlastmodified/></d:prop></d:propfind>"""
            .toRequestBody("application/xml; charset=utf-8".toMediaType())
        client.newCall(Request.Builder().url(directory.toString())
            .apply { if (authenticate) header("Authorization", auth) }
            .header("Depth", "1").method("PROPFIND", body).build()).execute().use {
            // Only 207 Multi-Status counts as success; any other code is raised as DavHttpError
            // carrying that code.
            if (it.code != 207) throw DavHttpError(it.code)
            // The whole body is read into memory before parsing, and a missing body throws.
            return parse((it.body?.byteStream() ?: error("")).readBytes(), directory)
        }
    }

    /**
     * Sends a sync-collection REPORT to the root; any failure, including a non-207 code, a missing
     * body, a failed check or a network error, becomes null through runCatching. A null token
     * sends an empty sync-token, which asks for a full sync.
     */
    internal fun syncCollection(token: String?): DavSyncReport? = runCatching {
        // Strip markup characters so the token cannot break out of its element.
        val body = """<d:sync-collection xmlns:d="DAV:"><d:sync-token>${
            (token.orEmpty()).replace("&", "").replace("<", "").replace(">", "")
        }</d:sync-token><d:sync-level>infinite</d:sync-level><d:limit><d:nresults>10000</d:nresults></d:limit><d:prop/></d:sync-collection>"""
            .toRequestBody("application/xml; charset=utf-8".toMediaType())
        // Depth 0 on the root, combined with sync-level infinite, asks for changes across the
        // whole tree.
        client.newCall(Request.Builder().url(root.toString()).header("Authorization", auth)
            .header("Depth", "0").method("REPORT", body).build()).execute().use { response ->
            if (response.code != 207) return@use null
            val stream = response.body?.byteStream() ?: return@use null
            val factory = XmlPullParserFactory.newInstance()
            // With namespace awareness on, element names are compared as local names plus the
            // "DAV:" namespace, whatever prefix the server uses.
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(stream, null)
            val urls = mutableSetOf<String>()
            var syncToken: String? = null
            var href: String? = null
            var sawMultistatus = false
            eventLoop@ while (true) {
                // nextToken is used rather than next so that entity references and DOCTYPE
                // declarations surface and can be rejected below.
                when (parser.nextToken()) {
                    XmlPullParser.END_DOCUMENT -> break@eventLoop
                    XmlPullParser.START_TAG -> {
                        // Elements outside the DAV namespace are skipped, including all the checks
                        // that follow.
                        if (parser.namespace != "DAV:") continue@eventLoop
                        if (parser.depth == 1) {
                            // The document element must be multistatus, or check throws and the
                            // whole report becomes null.
                            check(parser.name == "multistatus"); sawMultistatus = true; continue@eventLoop
                        }
                        if (parser.depth == 2 && parser.name == "sync-token") {
                            // Only one sync-token directly under multistatus is allowed; a second
                            // one fails.
                            check(syncToken == null); syncToken = parser.nextText().trim(); continue@eventLoop
                        }
                        if (parser.depth == 2 && parser.name == "response") {
                            // Each response starts with no href, so an href left over from the
                            // previous response cannot be reused.
                            href = null; continue@eventLoop
                        }
                        if (parser.depth == 3 && parser.name == "href") {
                            // A response carrying two hrefs fails.
                            check(href == null); href = parser.nextText().trim(); continue@eventLoop
                        }
                        // A DAV error element anywhere past the checks above makes the report
                        // incomplete and rejects it.
                        check(parser.name != "error") { "递归同步结果不完整" }
                        if (parser.depth == 3 && parser.name == "status") {
                            // A status line such as "HTTP/1.1 404 Not Found" splits on whitespace
                            // into fields, and the second field is "404". A full sync (null token)
                            // accepts only 200, while an incremental sync also accepts 404 for
                            // removed members.
                            val status = parser.nextText().trim().split(Regex("\\s+")).getOrNull(1)
                            check(status == "200" || (token != null && status == "404"))
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // When a response closes, its href must be non-empty and must resolve to
                        // the root's origin, either under the root path or equal to the root
                        // without its slash. For root /dav/, an href of "/dav" is accepted as
                        // "/dav".
                        if (parser.depth == 2 && parser.namespace == "DAV:" && parser.name == "response") {
                            val link = checkNotNull(href)
                            check(link.isNotEmpty())
                            val url = root.resolve(link)
                            check(url.scheme == root.scheme &&
                                url.host == root.host && url.port == root.port &&
                                safePath(url) && url.rawUserInfo == null && url.rawQuery == null &&
                                url.rawFragment == null &&
                                (url.path.startsWith(root.path) || url.path == root.path.trimEnd('/'))
                            )
                            // Trailing slashes are trimmed, so "/dav/a/" and "/dav/a" land in the
                            // set as one path.
                            urls += url.path.trimEnd('/')
                        }
                    }
                    // Entity references and DOCTYPE declarations abort the report.
                    XmlPullParser.ENTITY_REF, XmlPullParser.DOCDECL -> error("")
                }
            }
            // An empty body, or one that reaches END_DOCUMENT without a multistatus element, fails
            // here.
            check(sawMultistatus)
            // A missing or blank token yields null even when paths were collected.
            syncToken?.takeUnless { it.isBlank() }?.let { DavSyncReport(it, urls) }
        }
    }.getOrNull()

    /**
     * Returns only the bytes; the total file size is dropped.
     */
    fun readAt(url: String, offset: Long, length: Int) = readRange(url, offset, length).bytes

    /**
     * Starts a GET with a Range header and hands back the open response, which the caller must
     * close. With interruptible set, interrupting the calling thread cancels the call.
     */
    internal fun openRange(
        url: String,
        offset: Long,
        length: Int,
        interruptible: Boolean = false,
    ): OpenRange {
        val file = URI(url); validate(file)
        // length must be between 1 and 2_097_152 bytes. The bound on offset keeps offset + length
        // - 1 from overflowing.
        require(offset >= 0 && length in 1..2_097_152 && offset <= Long.MAX_VALUE - length)
        // The end is inclusive: an offset of 100 and a length of 10 request bytes=100-109.
        val end = offset + length - 1
        val request = Request.Builder().url(file.toString()).header("Authorization", auth)
            .header("Range", "bytes=$offset-$end").build()
        val call = client.newCall(request)
        // The thread is captured here because the watcher task runs on another thread.
        val thread = Thread.currentThread()
        // An already interrupted thread fails before any network work.
        if (interruptible && thread.isInterrupted) {
            throw InterruptedIOException("")
        }
        // Cancel the call once the calling thread is interrupted.
        val stop = if (interruptible) webDavInterrupts.scheduleWithFixedDelay(
            { if (thread.isInterrupted) call.cancel() }, 50, 50, TimeUnit.MILLISECONDS,
        ) else null
        // If execute fails after the call was cancelled, the failure is reported as
        // InterruptedIOException, with the original as its cause.
        val response = try {
            call.execute()
        } catch (failure: IOException) {
            // The watcher is stopped on every failure path so that it does not keep polling.
            stop?.cancel(false)
            if (call.isCanceled()) {
                throw InterruptedIOException("")
                    .apply { initCause(failure) }
            }
            throw failure
        }
        try {
            // Only 206 is accepted; a 200 would mean the server ignored the Range header and is
            // sending the whole file.
            if (response.code != 206) throw IOException("${response.code}")
            // The Content-Range header must match contentRange, whose groups 1, 2 and 3 are read
            // as start, end and total size. Start must equal offset, end may not pass the
            // requested end, and the total must exceed end.
            val match = contentRange.matchEntire(response.header("Content-Range").orEmpty())
            val start = match?.groupValues?.get(1)?.toLongOrNull()
            val actualEnd = match?.groupValues?.get(2)?.toLongOrNull()
            val size = match?.groupValues?.get(3)?.toLongOrNull()
            if (start != offset || actualEnd == null || size == null || offset > actualEnd ||
                actualEnd > end || size <= actualEnd
            ) throw IOException("服务器返回的范围不匹配")
            if (response.body == null) throw IOException("")
            // A shorter answer is allowed: asking for 0-4095 of a 1000-byte file and receiving
            // "bytes 0-999/1000" gives a length of 1000. The length fits in an Int because it
            // never exceeds the requested length. The response and the watcher now belong to
            // OpenRange.
            return OpenRange(size, (actualEnd - offset + 1).toInt(), response, call, stop)
        } catch (failure: Exception) {
            stop?.cancel(false)
            response.close()
            throw failure
        }
    }

    // Reads the first 4 KiB of a file through a range request, as a check that random reads work.
    internal fun checkRandomRead(url: String): ByteArray = readRange(url, 0, 4096).bytes

    /**
     * Reads exactly the granted length and then requires the stream to end. The use block closes
     * the response on every path.
     */
    internal fun readRange(url: String, offset: Long, length: Int): Range {
        openRange(url, offset, length).use { range ->
            val data = ByteArray(range.length)
            // DataInputStream.readFully throws EOFException when the body ends early, and that
            // failure is wrapped below as IncompleteWebDavRange.
            val stream = DataInputStream(range.stream)
            try {
                stream.readFully(data)
            } catch (failure: IOException) {
                // Interruptions pass through; any other read failure marks the range incomplete.
                if (failure is InterruptedIOException &&
                    failure !is SocketTimeoutException
                ) throw failure
                // SocketTimeoutException is a subclass of InterruptedIOException, which is why it
                // is excluded above; a timeout in the middle of the body therefore ends up here as
                // an incomplete range.
                throw IncompleteWebDavRange(failure)
            }
            // One extra read must report end of stream. Any further byte means the body is longer
            // than Content-Range stated.
            if (stream.read() != -1) throw IOException("服务器返回的数据超出请求范围")
            return Range(range.size, data)
        }
    }

    // Retry a broken or timed-out read once with a request of at most 512 KiB,
    // unless the thread has been interrupted.
    internal fun readRangeWithRecovery(url: String, offset: Long, length: Int): Range = try {
        // The first attempt uses the full requested length.
        readRange(url, offset, length)
    } catch (failure: IOException) {
        // Only incomplete ranges, timeouts, socket errors and EOF are retried. A thread with its
        // interrupt flag set never retries.
        if (!(failure is IncompleteWebDavRange || failure is SocketTimeoutException ||
                failure is SocketException || failure is EOFException) ||
            Thread.currentThread().isInterrupted
        ) throw failure
        // There is only one retry, and its failure propagates. A 2 MiB request is retried as 512
        // KiB, so the caller may receive fewer bytes than it asked for.
        readRange(url, offset, minOf(length, 512 * 1024))
    }

    /**
     * Reads embedded tags from a remote audio file. For .flac files with an onAudio callback,
     * webDavFlacInfo is first given the file head and may answer with both audio info and tags;
     * otherwise readAudioTags pulls ranges on demand.
     */
    internal fun audioTags(
        url: String,
        listedSize: Long?,
        onAudio: ((AudioInfo) -> Unit)? = null,
    ): FlacTags? {
        // A listed size of zero, a negative size or a missing size is replaced by a one-byte range
        // request.
        val size = listedSize?.takeIf { it > 0 } ?: size(url)
        // This holds the whole last path segment, so the check below matches names ending in
        // ".flac" in any letter case.
        val extension = URI(url).path.substringAfterLast('/')
        var flacStart: Range? = null
        if (onAudio != null && extension.endsWith(".flac", true)) {
            // The head read is capped at 64 KiB; a 10,000-byte file is read in full as 10,000
            // bytes.
            val start = readRangeWithRecovery(url, 0, minOf(64 * 1024L, size).toInt())
            flacStart = start
            // The total from Content-Range must equal the size used here, so a stale listed size
            // is rejected.
            if (start.size != size) throw IOException("")
            webDavFlacInfo(this, url, start, false)?.let {
                onAudio(it.audio)
                return it.tags
            }
        }
        // Reads that fall inside the already fetched FLAC head are served from memory.
        return readAudioTags(extension, size) { offset, length ->
            flacStart?.let { start ->
                if (offset + length <= start.bytes.size) {
                    // Served from memory only when the whole requested span lies inside the
                    // fetched head; otherwise a fresh range read is made.
                    start.bytes.copyOfRange(offset.toInt(), offset.toInt() + length)
                } else null
            } ?: readRangeWithRecovery(url, offset, length).bytes
        }
    }

    /**
     * Fetches one byte and returns the total size that Content-Range reports.
     */
    fun size(url: String): Long = readRange(url, 0, 1).size

    /**
     * Downloads the whole file into destination and resumes a partial copy when possible. The
     * resume validator is kept in a sidecar file named after destination plus ".validator".
     */
    fun download(url: String, destination: File, onProgress: (Long, Long?) -> Unit = { _, _ -> }) {
        val file = URI(url); validate(file); val validator = File("${destination.path}.validator")
        val existing = destination.takeIf { it.isFile }?.length() ?: 0L
        val storedValidator = validator.takeIf { it.isFile }?.readText()?.takeIf(String::isNotBlank)
        // Resume only when both a partial file and its validator exist.
        val ifRange = storedValidator?.takeIf { existing > 0 }
        // Without ifRange, this is a plain full GET.
        val request = Request.Builder().url(file.toString()).header("Authorization", auth)
            .apply {
                if (ifRange != null) {
                    // An open-ended range asks for everything after the bytes already on disk.
                    header("Range", "bytes=$existing-")
                    // If-Range makes the server send 206 only while the file still matches the
                    // stored validator, and the full file with 200 otherwise.
                    header("If-Range", ifRange)
                }
            }.build()
        client.newCall(request).execute().use { response ->
            if (response.code == 416 && ifRange != null) {
                // A 416 (for example, when the partial file is already as long as the remote one)
                // drops both files and starts again. The recursive call sends no range because
                // both files are now gone.
                destination.delete(); validator.delete()
                return download(url, destination, onProgress)
            }
            // A 206 is accepted only for a resume request.
            if (response.code != 200 && !(ifRange != null && response.code == 206))
                throw IllegalStateException(response.code.toString())
            if (response.code == 206) {
                val actual = response.header("Content-Range")
                // The partial body must start exactly where the local file ends.
                check(actual?.startsWith("bytes $existing-") == true) { "续传范围不匹配" }
            }
            // A 200 restarts from zero, and the output file is then truncated.
            val base = if (response.code == 206) existing else 0L
            val body = response.body?.byteStream() ?: error("")
            // A partial response takes its total size from Content-Range.
            val total = if (response.code == 206)
                // The total comes after the slash, so "bytes 500-999/1000" gives 1000, while "*"
                // gives null.
                response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
            else response.body?.contentLength()?.takeIf { it >= 0 }
            // Prefer the ETag, then Last-Modified, as the resume validator.
            val remoteValidator = response.header("ETag")?.takeUnless { it.startsWith("W/") }
                ?: response.header("Last-Modified")
                ?: ifRange.takeIf { response.code == 206 }
            // Weak ETags are skipped because If-Range requires a strong validator. When a 206
            // carries no validator headers, the sent ifRange is reused and this check passes.
            if (response.code == 206 && remoteValidator != ifRange)
                throw IllegalStateException("续传文件已变化")
            val expectedValidator = remoteValidator
            var received = base
            var reported = base
            // The output stream appends only when base is above zero.
            body.use { input ->
                FileOutputStream(destination, base > 0).use { output ->
                    // Store the validator before the first byte is written, so a
                    // partial file is never kept without it.
                    if (expectedValidator == null) validator.delete() else
                        validator.writeText(expectedValidator)
                    // The first progress report covers the bytes already on disk.
                    onProgress(base, total)
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        // Report progress every 256 KiB and on completion.
                        if (received - reported >= 256 * 1024 ||
                            (total != null && received == total)
                        ) {
                            onProgress(received, total); reported = received
                        }
                    }
                }
            }
            // Sends a final report if the loop ended between thresholds.
            if (received != reported) onProgress(received, total)
            // A short download fails here. The partial file and its validator stay on disk for the
            // next resume.
            if (total != null) check(received == total) { "" }
        }
    }

    /**
     * Deletes a file or directory under the root. The root itself is refused, with or without a
     * trailing slash.
     */
    fun deleteSource(path: String) {
        val target = URI(path); validate(target)
        require(target.path.trimEnd('/') != root.path.trimEnd('/')) { "" }
        request("DELETE", target)
    }

    /**
     * Rewrites the file's embedded lyrics through replaceTags. Verification rereads tags from the
     * uploaded copy and compares them trimmed.
     */
    fun replaceWithLyrics(
        url: String,
        content: String,
        cache: File,
    ): Boolean = replaceTags(
        url,
        cache,
        cover = false,
        edit = { local -> EmbeddedLyrics.write(local, content); true },
        verify = { target, expected ->
            audioTags(target, expected)?.lyrics?.trim() == content.trim()
        },
    )

    /**
     * Embeds a JPEG cover through replaceTags in cover mode. revision must match the listed
     * "version:size" of the file, or nothing happens and false is returned.
     */
    internal fun addArtwork(
        url: String, jpeg: ByteArray, cache: File, revision: String?,
        replaceExisting: Boolean = false, isInactive: () -> Boolean,
    ): Boolean {
        // Set by edit and read by verify; replaceTags always calls edit first, so verify sees the
        // adapter that writeForUpload produced.
        var formatAdapter: ((Long, (Long, Int) -> ByteArray) -> Boolean)? = null
        return replaceTags(
            url, cache, cover = true,
            edit = { local ->
                formatAdapter = EmbeddedArtwork.writeForUpload(local, jpeg, replaceExisting)
                formatAdapter != null
            },
            isInactive = isInactive, revision = revision,
            verify = { target, _ ->
                val adapter = formatAdapter
                adapter != null && adapter(size(target)) { offset, length -> readAt(target, offset, length) }
            },
        )
    }

    /**
     * Synchronized on this client, so only one replacement runs at a time per instance.
     */
    @Synchronized
    private fun replaceTags(
        url: String, cache: File, cover: Boolean, edit: (File) -> Boolean, isInactive: () -> Boolean = { true },
        revision: String? = null, verify: (String, Long) -> Boolean,
    ): Boolean {
        // The random id keeps the local copy, temp and backup names unique per attempt.
        val target = URI(url); validate(target); val id = UUID.randomUUID().toString()
        // suffix is the text after the last dot of the file name, or empty when the name has no
        // dot.
        val suffix = target.path.substringAfterLast('/').let { if ('.' in it) it.substringAfterLast('.') else "" }
        // For ".../a.flac", base is ".../a", so the temp file becomes ".../a.ixvavex-<id>.flac",
        // or ".tmp" in cover mode.
        val local = File(cache, "tags-$id.$suffix"); val base = target.toString().dropLast(suffix.length + 1)
        val temp = URI("$base.ixvavex-$id.${if (cover) "tmp" else suffix}")
        val backup = URI("$base.ixvavex-backup-$id.${if (cover) "" else suffix}")
        // Both derived addresses must pass the root check before any request is made.
        validate(temp); validate(backup)
        // Removes the local copy, the validator sidecar that download wrote, and the remote temp
        // file, ignoring a failed DELETE. The backup is never touched.
        fun cleanup() {
            local.delete(); File("${local.path}.validator").delete()
            runCatching { request("DELETE", temp) }
        }
        var backupKept = false
        try {
            // Cover mode needs the listed entry with a version and a size; if there is none, the
            // method returns false without writing.
            val original = if (cover) findEntry(target, url) ?: return false.also { cleanup() } else null
            // A revision that no longer matches the listing means the file changed since the
            // caller looked.
            if (original != null && revision != null && revision != "${original.version}:${original.size}")
                return false.also { cleanup() }
            download(url, local)
            if (!edit(local)) return false.also { cleanup() }
            request("PUT", temp, local)
            // The uploaded temp file is checked before the original is touched; the local length
            // serves as the expected size.
            check(verify(temp.toString(), local.length())) { "NAS 临时文件标签校验失败" }
            // A second listing must match the first, so a change made during upload aborts the
            // swap.
            check(!cover || findEntry(target, url) == original) {
                "NAS 源文件在写入期间已变化"
            }
            // If isInactive returns false, the method gives up before touching the original.
            if (!isInactive()) return false.also { cleanup() }
            // Only a quoted strong ETag is sent as If-Match, so the MOVE fails if the original
            // changed. Lyrics mode has no original entry and sends none.
            val etag = original?.version?.takeIf {
                it.startsWith('"') && it.endsWith('"')
            }
            // request sends Overwrite: F, so this MOVE fails if the backup name already exists.
            request("MOVE", target, destination = backup, etag = etag)
            var published = false
            // The inner try captures a failure to publish or verify; the outer catch handles a
            // failure during rollback.
            val rejected = try {
                val failure = try {
                    // Overwrite: F is accepted here because the target has just been moved away.
                    request("MOVE", temp, destination = target)
                    published = true
                    // The published file is verified again at its final address.
                    check(verify(url, local.length())) { "" }
                    null
                } catch (error: Exception) {
                    error
                }
                if (failure == null) {
                    request("DELETE", backup)
                    cleanup()
                    return true
                }
                // Put the original back before reporting the failure.
                if (published) runCatching { request("DELETE", target) }
                // Overwrite: F requires the target to be absent, which is why any published copy
                // is deleted first.
                request("MOVE", backup, destination = target)
                failure
            } catch (error: Throwable) {
                // The rollback failed, so the original only remains as the backup.
                backupKept = true
                throw error
            }
            // The rollback succeeded, so the publish or verify failure is raised as is.
            throw rejected
        } catch (failure: Throwable) {
            // Cleanup runs on every failure. A kept backup is reported with a message that names
            // its path, instead of the original error.
            cleanup()
            if (backupKept) throw IllegalStateException("NAS 原件备份保留在 ${backup.path}，请检查后恢复")
            throw failure
        }
    }

    /**
     * Lists the parent directory and matches on the exact URL string, so url must have the same
     * form as the resolved addresses that parse produces.
     */
    private fun findEntry(file: URI, url: String): DavEntry? {
        // The listed entry for url, if the server reports both a version and a size.
        return list(file.resolve(".").toString())
            .firstOrNull { it.url == url }
            ?.takeIf { !it.version.isNullOrBlank() && it.size != null }
    }

    /**
     * Sends a single WebDAV request. A destination adds Overwrite: F, an etag adds If-Match, and a
     * body file is uploaded as application/octet-stream.
     */
    private fun request(
        method: String,
        source: URI,
        body: File? = null,
        destination: URI? = null,
        etag: String? = null,
    ) {
        // Both the source and the destination are checked against the root.
        validate(source); destination?.let(::validate)
        val request = Request.Builder().url(source.toString()).header("Authorization", auth)
            .apply {
                if (destination != null) header("Destination", destination.toString()).header("Overwrite", "F")
                if (etag != null) header("If-Match", etag)
            }.method(method, body?.asRequestBody("application/octet-stream".toMediaType())).build()
        // The use block closes each response; only the status code is inspected.
        client.newCall(request).execute().use {
            // A DELETE answered with 207 Multi-Status counts as a failure.
            if (it.code !in 200..299 || (method == "DELETE" && it.code == 207))
                throw IllegalStateException("$method${it.code}")
        }
    }

    /**
     * With root /dav/, "/dav/x" passes, while "/davx" and "/dav" fail, because the prefix includes
     * the trailing slash.
     */
    private fun validate(target: URI) {
        require(target.scheme == root.scheme && target.host == root.host &&
            target.port == root.port && target.rawUserInfo == null && target.rawQuery == null &&
            target.rawFragment == null && safePath(target) &&
            target.path.startsWith(root.path)) { "地址超出服务器范围" }
    }

    /**
     * URI.path is the decoded path, so "%2e%2e" is caught as "..".
     */
    private fun safePath(url: URI): Boolean {
        val segments = url.path.split('/')
        return segments.none { it == "." || it == ".." }
    }

    /**
     * Builds one DavEntry per DAV response from href and the five listed properties. DOCTYPE
     * declarations and non-predefined entities are rejected. Directories sort first, then names
     * case-insensitively.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    internal fun parse(xml: ByteArray, directory: URI): List<DavEntry> {
        val factory = XmlPullParserFactory.newInstance(); factory.isNamespaceAware = true
        val parser = factory.newPullParser(); parser.setInput(ByteArrayInputStream(xml), null)
        // current names the property being read; text is appended because the parser may split it,
        // so "a&amp;b" arrives as "a", "&" and "b".
        val entries = mutableListOf<DavEntry>(); var current = ""; var href = ""
        var name = ""; var size = ""; var version = ""; var modified = ""; var isDir = false; var inResponse = false
        while (true) {
            when (parser.nextToken()) {
                XmlPullParser.DOCDECL -> error("")
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> {
                    if (parser.namespace != "DAV:") continue
                    when (val tag = parser.name) {
                        "collection" -> if (inResponse) isDir = true
                        "response" -> {
                            // Every field is reset so that values never leak from one response
                            // into the next.
                            inResponse = true; isDir = false
                            href = ""; name = ""; size = ""; version = ""; modified = ""
                        }
                        "href", "displayname", "getcontentlength", "getetag", "getlastmodified" ->
                            if (inResponse) current = tag
                    }
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    if (inResponse) {
                        when (current) {
                            "href" -> href += parser.text
                            "displayname" -> name += parser.text
                            "getcontentlength" -> size += parser.text
                            "getetag" -> version += parser.text
                            "getlastmodified" -> modified += parser.text
                        }
                    }
                }
                // Only the five predefined XML entities are allowed, and each contributes its
                // replacement text.
                XmlPullParser.ENTITY_REF -> {
                    check(parser.name in setOf("amp", "lt", "gt", "quot", "apos")) { "不安全的 XML 实体" }
                    when (current) {
                        "href" -> href += parser.text
                        "displayname" -> name += parser.text
                        "getcontentlength" -> size += parser.text
                        "getetag" -> version += parser.text
                        "getlastmodified" -> modified += parser.text
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.namespace != "DAV:") continue
                    when (parser.name) {
                        "href", "displayname", "getcontentlength", "getetag", "getlastmodified" -> current = ""
                        "response" -> {
                            // A response with a blank href is skipped.
                            if (href.isNotBlank()) {
                                val path = directory.resolve(href)
                                // PROPFIND may only describe paths under this root. Never
                                // follow a foreign authority/scheme/port from an XML body.
                                if (path.scheme == root.scheme && path.host == root.host && path.port == root.port &&
                                    safePath(path) && path.path.startsWith(root.path) && path.path != directory.path)
                                    // The name falls back to the last path segment. A size of zero
                                    // or an unparsable size becomes null, and the version is the
                                    // ETag or else Last-Modified.
                                    entries += DavEntry(name.ifBlank { path.path.trimEnd('/').substringAfterLast('/') },
                                        path.toString(), isDir, size.trim().toLongOrNull()?.takeIf { it > 0 },
                                        version.ifBlank { modified }.trim().takeIf { it.isNotEmpty() })
                            }
                            inResponse = false
                        }
                    }
                }
            }
        }
        // Directories come first because descending order puts true before false.
        return entries.sortedWith(compareByDescending<DavEntry> { it.directory }.thenBy { it.name.lowercase() })
    }

    /**
     * Owns an open range response: read stream for at most length bytes, then close it, which also
     * stops the interrupt watcher.
     */
    class OpenRange internal constructor(
        val size: Long,
        val length: Int,
        private val response: okhttp3.Response,
        private val call: okhttp3.Call,
        private val watch: ScheduledFuture<*>?,
    ) : Closeable {
        /**
         * The stream is opened at construction, and a missing body throws here.
         */
        val stream: InputStream = checkNotNull(response.body).byteStream()
        /**
         * This becomes true once the call has been cancelled, for example by the interrupt
         * watcher.
         */
        val cancelled: Boolean get() = call.isCanceled()
        override fun close() { watch?.cancel(false); response.close() }
    }

    /**
     * size is the total file size from Content-Range, and bytes holds the data that was read.
     */
    internal data class Range(val size: Long, val bytes: ByteArray)
}
