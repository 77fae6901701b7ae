/*
 * Parses two bracketed karaoke formats into LyricLine lists sorted by start time, and writes lines
 * back out as enhanced LRC. Both parsers share the row pattern and drop rows that do not fit it.
 * KRC word times are offsets added to the line start, while QRC word times are used as given,
 * after the LyricContent attribute is extracted and unescaped. A line's text is its words joined,
 * or the raw body when no words match.
 */
package com.ixvavex.shared

object KaraokeLyrics {
    /**
     * Groups: line start in ms, duration (unused here), then the rest of the row.
     */
    private val row = Regex("""^\[(\d+),(\d+)](.*)$""")
    /**
     * Groups: offset from the line start, duration, then the word text up to the next '<'.
     */
    private val krcWord = Regex("""<(\d+),(\d+),\d+>([^<]*)""")
    /**
     * Captures the text before each "(start,duration)" pair, where start is absolute.
     */
    private val qrcWord = Regex("""([^()]*?)\((\d+),(\d+)\)""")
    private val qrcContent = Regex("""LyricContent="([^"]*)"""", RegexOption.DOT_MATCHES_ALL)

    fun parseKrc(content: String): List<LyricLine> =
        content.lines().mapNotNull { raw ->
            val match = row.matchEntire(raw.trim()) ?: return@mapNotNull null
            val start = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val body = match.groupValues[3]
            val words = krcWord.findAll(body).mapNotNull { word ->
                val offset = word.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                LyricWord(start + offset, word.groupValues[3])
            }.toList()
            LyricLine(start, words.takeIf { it.isNotEmpty() }?.joinToString("") { it.text } ?: body, words)
        }.sortedBy { it.timeMs }

    fun parseQrc(content: String): List<LyricLine> {
        // Without a LyricContent attribute there is nothing to parse, so the result is empty.
        val body = qrcContent.find(content)?.groupValues?.get(1)?.unescape() ?: return emptyList()
        return body.lines().mapNotNull { raw ->
            val match = row.matchEntire(raw.trim())
            val start = match?.groupValues?.get(1)?.toLongOrNull()
            val rawBody = match?.groupValues?.get(3)
            if (match != null && start != null) {
                val words = qrcWord.findAll(rawBody.orEmpty()).mapNotNull { word ->
                    val timeMs = word.groupValues[2].toLongOrNull() ?: return@mapNotNull null
                    LyricWord(timeMs, word.groupValues[1])
                }.toList()
                LyricLine(start, words.takeIf { it.isNotEmpty() }?.joinToString("") { it.text } ?: rawBody.orEmpty(), words)
            } else null
        }.sortedBy { it.timeMs }
    }

    /**
     * Each line gets its own stamp, then either its text or every word prefixed with a <...>
     * stamp.
     */
    fun toEnhancedLrc(lines: List<LyricLine>) = lines.joinToString("\n") { line ->
        stamp(line.timeMs, '[') + if (line.words.isEmpty()) line.text
        else line.words.joinToString("") { stamp(it.timeMs, '<') + it.text }
    }

    private fun stamp(milliseconds: Long, open: Char): String {
        // Example: 83456 ms gives 1, 23 and 456, so "[01:23.456]"; past 99 minutes the field just
        // widens.
        val minutes = milliseconds / 60_000; val seconds = milliseconds / 1_000 % 60; val fraction = milliseconds % 1_000
        val close = if (open == '[') ']' else '>'
        return open + minutes.toString().padStart(2, '0') + ":" + seconds.toString().padStart(2, '0') + "." +
            fraction.toString().padStart(3, '0') + close
    }

    /**
     * &amp; is decoded last so "&amp;lt;" yields "&lt;" rather than "<".
     */
    private fun String.unescape() = replace("&#10;", "\n").replace("&#xA;", "\n")
        .replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
}
