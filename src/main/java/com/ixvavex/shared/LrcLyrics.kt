package com.ixvavex.shared

object LrcLyrics {
    // Content prefixed with this marker line counts as a deliberate selection.
    private const val selectionMarker = "[ixvavex:selected]"
    fun markSelection(content: String) = "$selectionMarker\n$content"

    /**
     * The marker must be followed by a newline; a bare marker line is not a selection.
     */
    fun isSelection(content: String?) =
        content != null && content.startsWith("$selectionMarker\n")

    /**
     * Lines for display. The selection marker is stripped before parsing; if no
     * timed lines are found, the remaining text becomes a single untimed line.
     */
    fun forDisplay(content: String): List<LyricLine> {
        val body = if (isSelection(content)) content.substringAfter('\n') else content
        parse(body).takeIf(List<LyricLine>::isNotEmpty)?.let { return it }
        // Plain text: drop metadata tags and reject text with replacement or control characters.
        val plain = body.lines()
            .filter { !metadataLine.matches(it.trim()) }
            .joinToString("\n").trim()
        // A time of -1 marks the untimed plain block that contentForTag writes back unchanged.
        return if (plain.isNotEmpty() && plain.all { it !in '\uFFFD'..'\uFFFD' && (it >= ' ' || it in "\n\r\t") }) {
            listOf(LyricLine(-1, plain))
        } else emptyList()
    }

    /** The plain-lyrics block as-is for an untimed line, otherwise enhanced LRC. */
    fun contentForTag(lines: List<LyricLine>): String =
        lines.firstOrNull()?.takeIf { it.timeMs == -1L }?.let { lines.first().text }
            ?: KaraokeLyrics.toEnhancedLrc(lines)

    private val stamp = Regex("""\[(\d{1,3}):(\d{2})(?:\.(\d{1,3}))?]""")
    private val wordStamp = Regex("""<(\d{1,3}):(\d{2})(?:\.(\d{1,3}))?>""")
    private val offset = Regex("""^\[offset:([+-]?\d+)]$""", RegexOption.IGNORE_CASE)
    private val metadataLine = Regex("""^\[[a-zA-Z]+:.*]$""")

    private fun time(match: MatchResult, shift: Long): Long {
        val minutes = match.groupValues[1].toLong(); val seconds = match.groupValues[2].toLong()
        // Fractions scale by digit count: ".5" is 500 ms, ".05" is 50, ".005" is 5.
        val fraction = match.groupValues[3].toLongOrNull()
            ?.times(when (match.groupValues[3].length) { 1 -> 100; 2 -> 10; else -> 1 })
            ?: 0L
        // [01:02.5] with [offset:-700] gives 62500 - 700 = 61800; anything below zero clamps to 0.
        return (minutes * 60_000 + seconds * 1_000 + fraction + shift).coerceAtLeast(0)
    }

    fun parse(content: String): List<LyricLine> {
        // Only the first offset tag applies, and it shifts line and word times alike.
        val shift = content.lines().firstNotNullOfOrNull {
            offset.matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull()
        } ?: 0L
        return content.lines().flatMap { raw ->
            val stamps = stamp.findAll(raw).toList()
            if (stamps.isEmpty()) return@flatMap emptyList<LyricLine>()
            val body = raw.replace(stamp, "")
            val matches = wordStamp.findAll(body).toList()
            val words = matches.mapIndexed { index, match ->
                LyricWord(time(match, shift), body.substring(match.range.last + 1, matches.getOrNull(index + 1)?.range?.first ?: body.length))
            }.filter { it.text.isNotEmpty() }
            val text = body.replace(wordStamp, "").trim()
            // "[00:10.00][00:40.00]chorus" yields two lines sharing the same text and words.
            stamps.map { LyricLine(time(it, shift), text, words) }
        }.sortedBy { it.timeMs }
    }
}
