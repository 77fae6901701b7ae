/*
 * Binds an id to a remove callback as a no-argument action.
 */
package com.ixvavex.android

internal class RemoveAction(
    private val remove: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        remove(id)
    }
}
