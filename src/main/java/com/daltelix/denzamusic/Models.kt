package com.daltelix.denzamusic

/**
 * Returns null for blank input, when no separator has text on both sides, or when either part
 * trims to blank.
 */
fun parseSongArtistFileName(stem: String): ParsedFileName? {
    val text = stem.trim()
    if (text.isBlank()) return null
    // Takes the last separator with text on both sides, so "A - B - C" gives title "A - B" and
    // artist "C". A dash at the very start or end is never used.
    val separator = SONG_ARTIST_SEPARATOR.findAll(text)
        .lastOrNull { it.range.first > 0 && it.range.last < text.lastIndex }
        ?: return null
    val title = text.substring(0, separator.range.first).trim()
    val artist = text.substring(separator.range.last + 1).trim()
    return if (title.isNotBlank() && artist.isNotBlank()) {
        ParsedFileName(title, artist)
    } else {
        null
    }
}

/** Hyphen or dash separating song and artist in a file name. */
private val SONG_ARTIST_SEPARATOR = Regex("""\s*[-－–—]\s*""")

/** A tagged title wins; otherwise a non-blank extra title, else the track's title. */
fun shownTitle(
    track: Track,
    e: Extra?,
): String = if (!track.taggedTitle && !e?.title.isNullOrBlank()) e!!.title else track.title

/** A tagged artist wins; otherwise a non-blank extra artist, else the track's artist. */
fun shownArtist(
    track: Track,
    e: Extra?,
): String = (if (!track.taggedArtist && !e?.artist.isNullOrBlank()) e!!.artist else track.artist)
    .ifBlank { "未知歌手" }

/** Codec, bit depth and sample rate joined with " · ", skipping unknown parts. */
fun quality(track: Track): String = listOf(
    track.codec,
    track.bitDepth
        ?.takeIf { it > 0 }
        ?.let { "${it}bit" },
    track.sampleRate
        ?.takeIf { it > 0 }
        ?.let { "${it / 1000.0}kHz" },
).filterNotNull().joinToString(" · ")

/**
 * Negative input is clamped to 0, and minutes are not wrapped into hours: 3725000ms gives "62:05".
 */
fun clockTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return "%02d:%02d".format(
        s / 60,
        s % 60,
    )
}
