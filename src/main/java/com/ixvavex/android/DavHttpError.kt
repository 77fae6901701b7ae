/*
 * Exception that carries an HTTP status. 401 and 403 share one message, 404 has its own, and
 * others embed the number.
 */
package com.ixvavex.android

import java.net.HttpURLConnection

class DavHttpError(val status: Int) : IllegalStateException(
    when (status) {
        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> "请检查账号、密码和目录权限"
        HttpURLConnection.HTTP_NOT_FOUND -> "找不到音乐目录，请检查地址中的路径"
        else -> "服务器返回 HTTP $status"
    }
)
