package com.ixvavex.android

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

// A real SMB server for tests: Debian's samba on 127.0.0.1, sharing a folder of this machine as
// "music" to this machine's user with password "secret". smbd makes a session of its own, as it
// signals its whole process group when it ends.
class SmbServer(val root: File) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val user: String = System.getProperty("user.name")
    private val process: Process

    init {
        val dir = Files.createTempDirectory("samba").toFile()
        listOf("private", "lock", "state", "cache", "pid").forEach { File(dir, it).mkdirs() }
        val config = File(dir, "smb.conf")
        config.writeText("""
            [global]
            smb ports = $port
            interfaces = 127.0.0.1
            bind interfaces only = yes
            disable netbios = yes
            server role = standalone server
            server min protocol = SMB2
            map to guest = never
            passdb backend = tdbsam:${dir.path}/private/passdb.tdb
            private dir = ${dir.path}/private
            lock directory = ${dir.path}/lock
            state directory = ${dir.path}/state
            cache directory = ${dir.path}/cache
            pid directory = ${dir.path}/pid
            ncalrpc dir = ${dir.path}/ncalrpc
            log file = ${dir.path}/log
            [music]
            path = ${root.absolutePath}
            read only = no
            valid users = $user
        """.trimIndent())
        ProcessBuilder("smbpasswd", "-c", config.path, "-s", "-a", user).start().apply {
            outputStream.use { it.write("secret\nsecret\n".toByteArray()) }
            waitFor()
        }
        process = ProcessBuilder("smbd", "--foreground", "-s", config.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "out")).start()
        for (attempt in 1..200) {
            if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
    }
}
