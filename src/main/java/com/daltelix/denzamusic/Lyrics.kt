package com.daltelix.denzamusic

/**
 * indexAt needs lines sorted by ascending timeMs, which LrcParser output guarantees.
 */
data class Lyrics(val lines: List<LyricLine>, val plain: String) {
    val synced get() = lines.isNotEmpty()

    // Binary search for the last line starting at or before the position, -1 if none
    fun indexAt(position: Long): Int {
        var low = 0
        var high = lines.size - 1
        var found = -1
        while (low <= high) {
            // ushr keeps the midpoint correct if low + high overflows.
            val mid = (low + high) ushr 1
            if (lines[mid].timeMs <= position) {
                found = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return found
    }
}
