package com.ixvavex.android

import android.content.Context
import android.content.SharedPreferences

class ActiveNas(context: Context) {
    private val application = context.applicationContext
    private val state = context.getSharedPreferences("nas", Context.MODE_PRIVATE)

    fun current(): String? {
        // A stored empty value means no server is active; saved servers are not consulted then
        state.getString("active", null)?.let { return it.ifEmpty { null } }
        // With nothing stored yet, WebDAV is preferred over SMB, and the pick is saved; null when
        // neither exists.
        return WebDavCredentials(application).load()?.url?.also { save(it) }
            ?: SmbCredentials(application).load()?.id?.also { save(it) }
    }

    fun save(source: String?) {
        // Null becomes empty, which current() reads as none; a failed synchronous commit throws
        // IllegalStateException.
        check(state.edit().putString("active", source.orEmpty()).commit()) {
            "无法保存当前服务器"
        }
    }
}
