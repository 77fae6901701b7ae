package com.ixvavex.android

/**
 * For example "nas", 445, "music", "/a/b/" gives the id "nas:445/music/a/b". Credentials don't
 * change it.
 */
data class SavedSmb(
    val host: String,
    val port: Int,
    val share: String,
    val root: String,
    val domain: String,
    val user: String,
    val password: String,
) {
    /** Identity built from host, port, share and root, independent of the credentials. */
    val id: String
        get() = "$host:$port/$share/${root.trim('/')}"

    // How the share is named on its chip: the share and folder, then the server.
    val title: String
        get() = listOf(share, root.trim('/')).filter(String::isNotEmpty).joinToString("/") + " · " + host
}
