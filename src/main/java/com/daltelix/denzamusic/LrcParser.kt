/*
 * Turns LRC-style lyric text into a Lyrics value: timed lines sorted and merged by timestamp, or,
 * when no stamp survives, the untimed non-metadata lines as plain text. Input is cut to 512 KiB
 * and loses a leading BOM and carriage returns.
 */
package com.daltelix.denzamusic

object LrcParser {
    private val stamp = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    private val offset = Regex("""\[offset:([+-]?\d+)]""", RegexOption.IGNORE_CASE)
    private val metadata = Regex("""^\[(?:ar|al|ti|by|re|ve|length|offset):.*]$""", RegexOption.IGNORE_CASE)

    fun parse(raw: String): Lyrics {
        val text = raw.take(512 * 1024).removePrefix("\uFEFF").replace("\r", "")
        // The first offset tag wins and is clamped to one hour either way. An absent or unparsable
        // tag gives 0.
        val globalOffset = offset.find(text)?.groupValues?.get(1)?.toLongOrNull()
            ?.coerceIn(-3_600_000L, 3_600_000L) ?: 0L
        val timed = mutableListOf<LyricLine>()
        val plain = mutableListOf<String>()
        text.lineSequence().forEach { source ->
            val stamps = stamp.findAll(source).toList()
            if (stamps.isEmpty()) {
                if (source.isNotBlank() && !metadata.matches(source.trim())) plain += source.trim()
                return@forEach
            }
            // All stamps on a line share its text, so "[00:01][00:30]Hi" yields two entries.
            val value = stamp.replace(source, "").trim()
            stamps.forEach {
                val minutes = it.groupValues[1].toLongOrNull() ?: return@forEach
                val seconds = it.groupValues[2].toLongOrNull() ?: return@forEach
                if (seconds >= 60L) return@forEach
                // Fraction is read as milliseconds: "5" -> 500, "05" -> 50, "005" -> 5
                val fraction = it.groupValues[3].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
                // For example, [01:02.5] with offset -200 gives 62000+500-200 = 62300. Negative
                // results clamp to 0.
                timed += LyricLine(((minutes * 60 + seconds) * 1000 + fraction + globalOffset).coerceAtLeast(0L), value)
            }
        }
        // Lines sharing a timestamp are merged into one entry
        val lines = timed.sortedBy { it.timeMs }.groupBy { it.timeMs }.map { (time, items) ->
            LyricLine(time, items.map { it.text }.distinct().joinToString("\n"))
        }
        return Lyrics(lines = lines, plain = if (lines.isEmpty()) plain.joinToString("\n") else "")
    }
}
