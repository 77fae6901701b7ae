package com.ixvavex.android

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

// A real WebDAV server for tests: Debian's lighttpd with mod_webdav and Basic auth, on 127.0.0.1,
// serving a folder of this machine as user "ann" with password "secret".
class WebDavServer(val root: File) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    private val process: Process

    init {
        val dir = Files.createTempDirectory("lighttpd").toFile()
        File(dir, "users").writeText("ann:secret\n")
        val config = File(dir, "lighttpd.conf")
        config.writeText("""
            server.document-root = "${root.absolutePath}"
            server.bind = "127.0.0.1"
            server.port = $port
            server.upload-dirs = ( "${dir.absolutePath}" )
            server.modules = ( "mod_webdav", "mod_auth", "mod_authn_file" )
            webdav.activate = "enable"
            webdav.is-readonly = "disable"
            auth.backend = "plain"
            auth.backend.plain.userfile = "${dir.absolutePath}/users"
            auth.require = ( "/" => ( "method" => "basic", "realm" => "music", "require" => "valid-user" ) )
        """.trimIndent())
        process = ProcessBuilder("lighttpd", "-D", "-f", config.path, "-m", "/usr/lib/lighttpd").redirectErrorStream(true).start()
        for (attempt in 1..100) {
            if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
    }
}
