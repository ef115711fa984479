/*
 * Converts between audio and lyric positions under a user offset capped at ±LIMIT_MS, fingerprints
 * lyric text, and formats offset labels.
 */
package com.daltelix.denzamusic

import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs

object LyricTiming {
    const val LIMIT_MS = 30_000L

    /**
     * The hash ignores a BOM, CRLF versus LF, and surrounding whitespace, so equivalent texts
     * share a fingerprint.
     */
    fun fingerprint(raw: String): String = MessageDigest.getInstance("SHA-256")
        .digest(raw.removePrefix("\uFEFF").replace("\r\n", "\n").trim().toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    fun key(id: String, hash: String): String = "$id:$hash"
    fun displayPosition(audioMs: Long, offsetMs: Long): Long =
        audioMs - offsetMs.coerceIn(-LIMIT_MS, LIMIT_MS)
    /**
     * The result stays within 0..duration. A non-positive duration leaves only the zero floor.
     */
    fun audioPosition(lineMs: Long, offsetMs: Long, durationMs: Long): Long =
        (lineMs + offsetMs.coerceIn(-LIMIT_MS, LIMIT_MS))
            .coerceIn(0L, durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
    fun label(offsetMs: Long): String = if (offsetMs == 0L) "默认同步 · 0.0 秒"
    else "${if (offsetMs < 0) "提前 " else "延后 "}${String.format(Locale.ROOT, "%.1f 秒", abs(offsetMs) / 1000.0)}"
}
