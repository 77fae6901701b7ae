/*
 * Renders one tile in a lazy list of discovered servers. The class holds the server list and the
 * add-server screen's mutable state holders, and the list calls invoke once per item index. Each
 * tile gets a click handler that is handed every form state holder, and the tile shows the server
 * name and a protocol label. Reading busy during composition means that changing it recomposes the
 * tile and turns clicking on or off.
 */
package com.ixvavex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Draws one discovered server entry of the lazy list; clicking it is disabled while busy. */
internal class AddServerScreenItemContent(
    private val items: List<DiscoveredNas>,
    private val busy: MutableState<Boolean>,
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
) {
    /**
     * As an operator, an instance can be called directly with a list item scope and an index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val nas = items[index]
        // The handler is rebuilt only when the server or the scope changes. Busy is not passed in;
        // it only gates the clickable modifier.
        val onClick = remember(nas, scope) { NasItemClick(nas, scope, failure, davResult, smbResult, shares, shareStatus, user, password, domain, smb, name, host, port, share, root, advanced, address) }
        // Modifier order matters here. Clipping before the background rounds the fill, and
        // clickable after the clip keeps the ripple inside the corners. Padding after clickable
        // leaves the whole tile tappable. Width is held between 112 and 180 dp.
        Column(Modifier
            .widthIn(min = 112.dp, max = 180.dp)
            .heightIn(min = 54.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(serverBar)
            .clickable(onClick = onClick, enabled = !busy.value)
            .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start) {
            // Long names are cut to one line with an ellipsis, so every tile stays the same
            // height.
            Text(nas.name, color = serverText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The smb flag takes precedence over type. A non-SMB entry of type "_webdavs._tcp"
            // shows the HTTPS label, and any other type falls back to the HTTP label.
            Text(if (nas.smb) "SMB" else if (nas.type == "_webdavs._tcp") "WebDAV · HTTPS" else "WebDAV · HTTP",
                color = serverSecondary, fontSize = 14.sp)
        }
    }
}
