/*
 * Runs the entry's stream callback when invoked, and does nothing if it has none.
 */
package com.ixvavex.android

internal class ServerDetailStreamAction(
    private val entry: ServerDetailEntry,
) : () -> Unit {
    override fun invoke() {
        entry.stream?.invoke()
    }
}
