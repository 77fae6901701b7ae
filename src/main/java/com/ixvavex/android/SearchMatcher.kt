/*
 * Trimmed, case-insensitive substring search over nullable fields; a blank query matches all.
 */
package com.ixvavex.android

fun matchesSearch(query: String, vararg fields: String?): Boolean {
    val q = query.trim()
    if (q.isEmpty()) return true
    return fields.any { it != null && it.contains(q, ignoreCase = true) }
}
