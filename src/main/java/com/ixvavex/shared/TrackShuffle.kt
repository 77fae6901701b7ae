package com.ixvavex.shared

// shuffle recorded at play time: a shuffled queue advances along this
// history / shuffle-bag path, so "previous" replays the real path played.
class TrackShuffle {
    private var members: Set<String> = emptySet()
    private var upcoming: List<String> = emptyList()
    private val history = mutableListOf<String>()
    private var position = -1

    fun clear() {
        members = emptySet()
        upcoming = emptyList()
        history.clear()
        position = -1
    }

    fun observe(queue: List<String>, current: String) {
        val incoming = queue.toSet()
        if (!incoming.contains(current)) return clear()
        // A change in the queue's contents drops the whole history and deals a new bag without the
        // current track.
        if (members != incoming) {
            clear()
            members = incoming
            upcoming = incoming.filter { it != current }.shuffled()
            append(current)
            return
        }
        // The current track changed outside move(). If it matches the next history entry, step
        // onto it; otherwise branch the history here.
        if (history.getOrNull(position) != current) {
            if (history.getOrNull(position + 1) == current) position++ else append(current)
            upcoming = upcoming.filterNot { it == current }
        }
    }

    // Returns null when there is no previous track in the history, or when
    // moving forward with fewer than two tracks in the queue.
    fun move(queue: List<String>, current: String, direction: Int): String? {
        observe(queue, current)
        if (direction < 0) {
            return history.getOrNull(position - 1)?.also { position -= 1 }
        }
        history.getOrNull(position + 1)?.let { position += 1; return it }
        if (members.size < 2) return null
        if (upcoming.isEmpty()) {
            val fresh = members.shuffled()
            // A refilled bag never starts with the current track, so no track plays twice in a
            // row.
            upcoming = if (fresh.first() == current) fresh.drop(1) + current else fresh
        }
        val next = upcoming.first()
        upcoming = upcoming.drop(1)
        append(next)
        return next
    }

    fun ahead(): List<String> = (history.drop(position + 1) + upcoming).distinct()

    private fun append(id: String) {
        history.subList(position + 1, history.size).clear()
        history.add(id)
        // History is capped at max(200, twice the queue size), and the oldest entry drops first.
        if (history.size > maxOf(200, members.size * 2)) history.removeAt(0)
        position = history.lastIndex
    }
}
