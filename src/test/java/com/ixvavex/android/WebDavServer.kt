/*
 * Starts Apache in a temporary ServerRoot on a free port, with a password file made by htpasswd
 * and a config that loads only the listed modules by absolute path. The -X flag keeps it as one
 * foreground process, so destroying that process in close stops the server. Rate limiting is added
 * to the directory only when kbytesPerSecond is above zero.
 */
package com.ixvavex.android

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

// A real WebDAV server for tests: Debian's Apache with mod_dav and Basic auth, on 127.0.0.1,
// serving a folder of this machine as user "ann" with password "secret", at most kbytesPerSecond
// to a connection when that is set.
class WebDavServer(val root: File, kbytesPerSecond: Int = 0) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    private val process: Process

    init {
        val dir = Files.createTempDirectory("apache").toFile()
        ProcessBuilder("htpasswd", "-bc", File(dir, "users").path, "ann", "secret").start().waitFor()
        val modules = listOf("mpm_event", "authz_core", "authn_core", "authn_file", "auth_basic", "authz_user", "dav", "dav_fs", "env", "ratelimit")
        val config = File(dir, "httpd.conf")
        config.writeText(modules.joinToString("\n", postfix = "\n") { "LoadModule ${it}_module /usr/lib/apache2/modules/mod_$it.so" } + """
            ServerRoot ${dir.path}
            ServerName localhost
            Listen 127.0.0.1:$port
            PidFile ${dir.path}/httpd.pid
            ErrorLog ${dir.path}/error.log
            DavLockDB ${dir.path}/davlock
            DocumentRoot ${root.absolutePath}
            <Directory ${root.absolutePath}>
              Dav On
              AuthType Basic
              AuthName music
              AuthUserFile ${dir.path}/users
              Require valid-user
              ${if (kbytesPerSecond > 0) "SetOutputFilter RATE_LIMIT\nSetEnv rate-limit $kbytesPerSecond" else ""}
            </Directory>
        """.trimIndent())
        process = ProcessBuilder("apache2", "-X", "-f", config.path).redirectErrorStream(true).redirectOutput(File(dir, "out")).start()
        // The loop makes up to 100 tries, 50 ms apart, or about five seconds. If the port never
        // opens, the constructor still returns, and the test's first request meets a closed port.
        for (attempt in 1..100) {
            if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
    }
}
