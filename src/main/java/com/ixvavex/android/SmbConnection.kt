/*
 * Wraps one smbj disk share on a NAS for listing folders, reading files, deleting sources and
 * rewriting audio tags. connect checks its inputs, then opens the client, connection, session and
 * share in that order, and close releases them in reverse. Every caller path goes through safePath
 * before it reaches the share. Tag rewrites copy the remote file into a local cache, edit it
 * there, upload it next to the original, verify it, and then swap it in through a backup rename.
 */
package com.ixvavex.android

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.rapid7.client.dcerpc.mssrvs.ServerService
import com.rapid7.client.dcerpc.transport.SMBTransportFactories
import java.io.Closeable
import java.io.File
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Owns all four smbj handles; only connect builds it, so a live instance always holds an opened
 * share.
 */
class SmbConnection private constructor(
    private val client: SMBClient,
    private val connection: Connection,
    private val session: Session,
    private val share: DiskShare,
) : Closeable {
    companion object {
        /**
         * Returns a ready instance or throws; on failure each handle opened so far is closed by
         * the catch block around it before the error is rethrown.
         */
        fun connect(host: String, shareName: String, user: String, password: String, domain: String = "", port: Int = 445): SmbConnection {
            require(host.isNotBlank() && !host.contains('/') && !host.contains('\\') && !host.contains('@')) { "" }
            require(shareName.isNotBlank() && !shareName.contains('/') && !shareName.contains('\\') && shareName !in setOf(".", "..")) { "无效的共享名称" }
            require(port in 1..65535) { "" }
            // Both the request and the socket timeout are 20 seconds, so a silent NAS fails the
            // call instead of hanging it.
            val config = SmbConfig.builder().withTimeout(20, TimeUnit.SECONDS).withSoTimeout(20, TimeUnit.SECONDS).build()
            val client = SMBClient(config)
            // 任一步失败时按相反顺序关闭已打开的会话、连接和客户端
            return try {
                val connection = client.connect(host, port)
                try {
                    val session = connection.authenticate(AuthenticationContext(user, password.toCharArray(), domain))
                    try {
                        // Printer and named-pipe shares are not DiskShare, so they fail here and
                        // the session is closed.
                        val share = session.connectShare(shareName) as? DiskShare ?: error("目标不是文件共享")
                        SmbConnection(client, connection, session, share)
                    } catch (e: Exception) {
                        session.close()
                        throw e
                    }
                } catch (e: Exception) {
                    connection.close()
                    throw e
                }
            } catch (e: Exception) {
                client.close()
                throw e
            }
        }

        /**
         * Turns a share-relative "/" path into SMB form, for example "Music/a.mp3" gives
         * "Music\a.mp3" and "Music/" gives "Music"; "/x", "a/../b" and "C:x" are rejected, and ""
         * stays "" to mean the share root.
         */
        internal fun safePath(path: String): String {
            // Android 内部约定使用 "/" 分隔，但 SMB 实际使用 "\" 分隔。
            require(!path.startsWith('/') && !path.startsWith('\\') && path.split('/', '\\').none { it == "." || it == ".." || ':' in it }) { "路径超出 SMB 共享" }
            return path.trim('/').replace('/', '\\')
        }

        /**
         * Used before a share is chosen; each handle is closed by use, and the shorter 8-second
         * timeouts keep the probe quick.
         */
        internal fun listShares(host: String, port: Int, domain: String, user: String, password: String): List<String> {
            require(host.isNotBlank() && !host.contains('/') && !host.contains('\\') && !host.contains('@') && port in 1..65535) { "" }
            val config = SmbConfig.builder().withTimeout(8, TimeUnit.SECONDS).withSoTimeout(8, TimeUnit.SECONDS).build()
            return SMBClient(config).use { client -> client.connect(host, port).use { connection ->
                connection.authenticate(AuthenticationContext(user, password.toCharArray(), domain)).use { session ->
                    val transport = SMBTransportFactories.SRVSVC.getTransport(session)
                    // 只保留磁盘共享（类型 0），并排除以 "$" 结尾的隐藏共享
                    ServerService(transport).shares1.filter { it.type == 0 && !it.netName.endsWith('$') }.map { it.netName }.distinct().sorted()
                }
            } }
        }
    }

    /**
     * Returned paths stay in "/" form relative to the share, for example path "Music/" with file
     * "a.mp3" gives "Music/a.mp3"; folders sort first, then names ignoring case. The last write
     * time is passed as epoch milliseconds in a string.
     */
    fun list(path: String = ""): List<SmbEntry> = share.list(safePath(path)).asSequence().filterNot { it.fileName in setOf(".", "..") }
        .map { item ->
            SmbEntry(item.fileName, listOf(path.trim('/'), item.fileName).filter { it.isNotEmpty() }.joinToString("/"), item.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L, item.endOfFile, item.lastWriteTime.toEpochMillis().toString())
        }.sortedWith(compareByDescending<SmbEntry> { it.directory }.thenBy { it.name.lowercase() }).toList()

    fun deleteSource(path: String, root: String, directory: Boolean) {
        val target = safePath(path); val base = safePath(root)
        // The target must lie strictly under root; with root "Music", "Music/a.mp3" passes, while
        // "Music" and "Musicx/a" fail, and the prefix test ignores case.
        require(target.isNotEmpty() && (base.isEmpty() || target.startsWith("$base\\", ignoreCase = true))) { "不能删除共享根目录或外部文件" }
        val reparsePoint = FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value
        fun checkRegularPath(attributes: Long) { if (attributes and reparsePoint != 0L) throw IllegalArgumentException("") }
        // The entry itself must not be a link or junction, even when it is a single file.
        checkRegularPath(share.getFileInformation(target).basicInformation.fileAttributes)
        if (!directory) return share.rm(target)
        // directories is both the work queue and the record of every folder found, so the walk is
        // breadth-first and a parent always comes before its children.
        val files = mutableListOf<String>(); val directories = mutableListOf(target); var index = 0
        while (index < directories.size) {
            val current = directories[index++]
            // 只递归普通文件夹，不进入或删除 SMB 符号链接、联结或重分析点，避免 NAS 上的恶意链接越出源文件夹。
            share.list(current).forEach { item -> val name = item.fileName
                if (name in setOf(".", "..")) return@forEach
                // A name holding a separator could point outside the folder once joined into
                // child.
                require(name.none { it == '/' || it == '\\' || it == ':' }) { "无效的 SMB 目录项" }
                checkRegularPath(item.fileAttributes)
                val child = "$current\\$name"
                if (item.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L) directories += child else files += child
            }
        }
        // Files go first so each folder is empty before rmdir, which is called non-recursively.
        files.forEach { share.rm(it) }
        // 先删除已核验的普通文件，再按创建顺序的反向删除普通目录；此列表不包含链接/联结点。
        directories.asReversed().forEach { share.rmdir(it, false) }
    }

    /**
     * Opens an existing file read-only while letting other clients read, write and delete it; the
     * share root is rejected.
     */
    fun open(path: String): SmbReader {
        val target = safePath(path); require(target.isNotEmpty()) { "" }
        return SmbReader(share.openFile(target, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null))
    }

    /**
     * Success needs the lyrics read back from the uploaded copy to match content once both are
     * trimmed.
     */
    fun replaceWithLyrics(path: String, content: String, cache: File): Boolean =
        replaceTags(path, cache, { EmbeddedLyrics.write(it, content); true }, verify = { temp -> open(temp).use { readAudioTags(temp, it.size, it::readAt)?.lyrics?.trim() == content.trim() } })

    /**
     * When revision is given, it must equal the listed entry's version and size joined by ":",
     * such as "123:4096"; otherwise, or if the file is gone, nothing is written and false is
     * returned.
     */
    internal fun addArtwork(path: String, jpeg: ByteArray, cache: File, revision: String?, replaceExisting: Boolean = false, isInactive: () -> Boolean): Boolean {
        if (revision != null) {
            val parent = path.substringBeforeLast('/', "")
            val current = list(parent).find { it.path == path } ?: return false
            if (revision != current.version + ":" + current.size) return false
        }
        // Filled in by the edit step and read by the verify step; replaceTags always runs edit
        // before verify.
        var replacement: ((Long, (Long, Int) -> ByteArray) -> Boolean)? = null
        return replaceTags(path, cache, { file ->
            replacement = EmbeddedArtwork.writeForUpload(file, jpeg, replaceExisting); replacement != null
        }, isInactive, cover = true) { temp ->
            open(temp).use { replacement?.invoke(it.size, it::readAt) == true }
        }
    }

    /**
     * Synchronized so that only one rewrite per connection runs at a time. Returns false when edit
     * declines or isInactive is false, true once the new file is installed and checked, and throws
     * on any other failure.
     */
    @Synchronized
    private fun replaceTags(path: String, cache: File, edit: (File) -> Boolean, isInactive: () -> Boolean = { true }, cover: Boolean = false, verify: (String) -> Boolean): Boolean {
        val target = safePath(path)
        // 临时文件与备份文件放在源文件所在目录，以便在 NAS 上直接改名替换。
        val ext = path.substringAfterLast('.').takeIf { path.substringAfterLast('/').contains('.') }.orEmpty()
        val randomName = UUID.randomUUID().toString(); val temporary = File(cache, "tags-$randomName.$ext")
        // Despite its name this is the target without its extension, for example "Music\a.mp3"
        // gives "Music\a", so the sibling names share its folder.
        val directory = if (ext.isEmpty()) target else target.dropLast(ext.length + 1)
        // 封面写入的临时文件使用 .tmp 扩展名，其余写入保留原扩展名。
        val tag = if (cover) "tmp" else ext
        val replacement = "$directory.ixvavex-$randomName.$tag"; val backup = "$directory.ixvavex-backup-$randomName.${if (cover) "" else ext}"
        var backupKept = false
        return try {
            // Copies in 64 KiB chunks; an empty read stops the copy instead of looping forever,
            // and a version change during the copy aborts it.
            val first = open(path).use { remote -> remote.version.also { version ->
                temporary.outputStream().use { output -> var offset = 0L; while (offset < remote.size) { val bytes = remote.readAt(offset, minOf(65_536L, remote.size - offset).toInt()); if (bytes.isEmpty()) error(""); output.write(bytes); offset += bytes.size } }
                if (remote.version != version) error("NAS 源文件已变化")
            } }
            // A declined edit removes the local copy and any leftover upload before returning
            // false.
            if (!edit(temporary)) { temporary.delete(); runCatching { if (share.fileExists(replacement)) share.rm(replacement) }; return false }
            // FILE_CREATE fails if the name already exists, and copyOf trims the buffer so only
            // the bytes read are written at each offset.
            share.openFile(replacement, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null).use { uploaded -> temporary.inputStream().use { input -> val bytes = ByteArray(65_536); var offset = 0L; while (true) { val read = input.read(bytes); if (read < 0) break; uploaded.write(bytes.copyOf(read), offset); offset += read } } }
            if (!verify(replacement)) error("NAS 临时文件标签校验失败")
            // 再次比较源文件版本后，先把原文件改名为备份，再把已校验的临时文件改名为正式名称；
            // 失败时从备份恢复原文件。
            val current = open(path).use { it.version }
            if (current != first) error("NAS 源文件在写入期间已变化")
            // Checked last, so a stopped job leaves the original untouched.
            if (!isInactive()) { temporary.delete(); runCatching { if (share.fileExists(replacement)) share.rm(replacement) }; return false }
            share.openFile(target, EnumSet.of(AccessMask.DELETE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use { it.rename(backup) }
            // From here on, the original exists only under the backup name until the swap finishes
            // or is undone.
            backupKept = true
            var installed = false
            try {
                // The new file is checked again under its final name before it counts as
                // installed.
                share.openFile(replacement, EnumSet.of(AccessMask.DELETE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use { it.rename(target) }
                installed = true
                if (!verify(path)) error("")
            } catch (failure: Exception) {
                // If the rename had already happened, the new file is removed so the backup can
                // take its name back.
                if (installed) runCatching { share.rm(target) }
                share.openFile(backup, EnumSet.of(AccessMask.DELETE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use { it.rename(target) }
                backupKept = false
                throw failure
            }
            share.rm(backup); temporary.delete(); runCatching { if (share.fileExists(replacement)) share.rm(replacement) }; true
        } catch (e: Throwable) {
            temporary.delete(); runCatching { if (share.fileExists(replacement)) share.rm(replacement) }
            // While the backup is still present, the error names its path instead of rethrowing
            // the original failure.
            if (backupKept) throw IllegalStateException("NAS 原件备份保留在 $backup，请检查后恢复")
            throw e
        }
    }

    /**
     * Nested finally blocks close each handle in reverse order of opening, even when an earlier
     * close throws.
     */
    override fun close() {
        try {
            share.close()
        } finally {
            try {
                session.close()
            } finally {
                try {
                    connection.close()
                } finally {
                    client.close()
                }
            }
        }
    }
}

// One folder of a saved share, read over a connection of its own.
internal fun listEntries(profile: SavedSmb, path: String): List<SmbEntry> =
    SmbConnection.connect(profile.host, profile.share, profile.user, profile.password, profile.domain, profile.port).use { it.list(path) }
