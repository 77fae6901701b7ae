/*
 * Reads the first 4096 bytes of target over WebDAV, trimming only the URL and passing user and
 * password unchanged.
 */
package com.ixvavex.android

private suspend fun readTargetBytes(
    target: String,
    url: WebDavUiState,
    user: WebDavUiState,
    password: WebDavUiState
): ByteArray = WebDavClient(
    baseUrl = url.value.trim(),
    user = user.value,
    password = password.value
).readAt(target, offset = 0L, length = 4096)
