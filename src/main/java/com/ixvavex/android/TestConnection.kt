/*
 * Tests saved connection settings off the main thread and publishes the outcome to Compose state.
 * SMB settings are tested by connecting and listing the root. Otherwise the WebDAV address is
 * tested, and its normalized form is stored and saved. Errors become a failure message, and busy
 * is cleared in every case.
 */
package com.ixvavex.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testConnection(
    smb: SavedSmb?,
    user: String,
    password: String,
    smbResult: MutableState<SavedSmb?>,
    address: String,
    addressState: MutableState<String>,
    davResult: MutableState<SavedWebDav?>,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        if (smb != null) {
            // use closes the connection even when listing the root throws.
            withContext(Dispatchers.IO) {
                SmbConnection.connect(
                    smb.host,
                    smb.share,
                    smb.user,
                    smb.password,
                    smb.domain,
                    smb.port,
                ).use { connection ->
                    connection.list(smb.root)
                }
            }
            smbResult.value = smb
        } else {
            val normalized = withContext(Dispatchers.IO) {
                testedWebDavAddress(address, user, password)
            }
            addressState.value = normalized
            davResult.value = SavedWebDav(normalized, user, password)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failure.value = error.message
            ?: "请检查服务器地址、端口和权限。"
    } finally {
        busy.value = false
    }
}
