package com.daltelix.denzamusic

import kotlin.math.abs

/**
 * Decides whether a candidate (title, artist, duration) matches a track.
 */
object MatchRules {
    /** Lower-cases and strips punctuation, separators and whitespace. */
    fun normalized(s: String): String = s
        .lowercase()
        .replace(Regex("[\\p{P}\\p{Z}\\s]"), "")

    /** True when the titles are equal after normalisation, the artists
     *  contain one another (unless [artist] is blank), the durations differ
     *  by at most 4s (when both are positive), and [otherArtist] is not
     *  blank. */
    fun compatible(
        title: String,
        artist: String,
        durationMs: Long,
        otherTitle: String,
        otherArtist: String,
        durationSeconds: Double,
    ): Boolean {
        // Example: "Hello, World!" and "hello world" both normalise to "helloworld".
        if (normalized(title) != normalized(otherTitle)) return false
        // A blank artist skips this check. Containment works either way round, so "Jay" matches
        // "Jay Chou".
        if (
            artist.isNotBlank() &&
            !(
                normalized(otherArtist).contains(normalized(artist)) ||
                    normalized(artist).contains(normalized(otherArtist))
                )
        ) {
            return false
        }
        // A non-positive duration on either side skips this check. Example: 200000ms against
        // 204.5s differs by 4.5s and fails.
        if (durationMs > 0 && durationSeconds > 0.0) {
            if (abs(durationMs / 1000.0 - durationSeconds) > 4.0) {
                return false
            }
        }
        // Even when every other check passes, a blank other artist is never a match.
        return otherArtist.isNotBlank()
    }
}
