/*
 * Prefills the connection form from a discovered NAS when its item is clicked. It clears earlier
 * test results and share listings and blanks the credentials. It then copies the name and,
 * depending on the SMB flag, either the host, port and share or the WebDAV address into the shared
 * form states.
 */
package com.ixvavex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

internal class NasItemClick(
    private val service: DiscoveredNas,
    private val itemScope: LazyItemScope,
    private val failure: MutableState<String?>,
    private val davResult: MutableState<SavedWebDav?>,
    private val smbResult: MutableState<SavedSmb?>,
    private val shares: MutableState<List<String>>,
    private val shareStatus: MutableState<String?>,
    private val user: MutableState<String>,
    private val password: MutableState<String>,
    private val domain: MutableState<String>,
    private val smb: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val share: MutableState<String>,
    private val root: MutableState<String>,
    private val advanced: MutableState<Boolean>,
    private val address: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clearTest(failure, davResult, smbResult)
        clearShares(shares, shareStatus)
        // Credentials are never taken from the discovered service, so each selection starts with
        // an empty user, password and domain.
        user.value = ""
        password.value = ""
        domain.value = ""
        smb.value = service.smb
        // Names longer than 32 characters keep only their first 32.
        name.value = service.name.take(32)
        if (smb.value) {
            host.value = service.host
            port.value = service.port.toString()
            share.value = service.share.orEmpty()
            root.value = ""
            // A non-default SMB port opens the advanced settings.
            advanced.value = service.port != 445
        } else {
            // If reading url throws, the address is set to empty instead of the exception escaping
            // the click.
            address.value = runCatching { service.url }.getOrNull().orEmpty()
        }
    }
}
