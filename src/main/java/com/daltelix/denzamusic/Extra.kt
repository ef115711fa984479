/*
 * Holds the extra details recorded for one track (display text, cover, info, source, check times
 * and statuses) and converts them to and from JSON. json() writes every field under a key matching
 * its property name, and from() reads the same keys back.
 */
package com.daltelix.denzamusic

import org.json.JSONObject

data class Extra(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val lyrics: String = "",
    val cover: String = "",
    val info: String = "",
    val source: String = "",
    val sourceUrl: String = "",
    val checkedAt: Long = 0,
    val status: String = "",
    val suppressed: Boolean = false,
    val lyricsCheckedAt: Long = 0,
    val lyricsStatus: String = "",
    val lyricsSource: String = ""
) {
    /**
     * Every field is written, including empty strings and zero times, so from() finds all keys
     * present when reading this output back.
     */
    fun json(): JSONObject = JSONObject().apply {
        put("title", title); put("artist", artist); put("album", album); put("lyrics", lyrics)
        put("cover", cover); put("info", info); put("source", source); put("sourceUrl", sourceUrl)
        put("checkedAt", checkedAt); put("status", status); put("suppressed", suppressed)
        put("lyricsCheckedAt", lyricsCheckedAt); put("lyricsStatus", lyricsStatus); put("lyricsSource", lyricsSource)
    }
    /**
     * Arguments are positional and follow the constructor order. A missing key reads as "", 0 or
     * false, which matches the constructor defaults, so older or partial JSON still loads.
     */
    companion object { fun from(o: JSONObject) = Extra(o.optString("title"), o.optString("artist"), o.optString("album"), o.optString("lyrics"), o.optString("cover"), o.optString("info"), o.optString("source"), o.optString("sourceUrl"), o.optLong("checkedAt"), o.optString("status"), o.optBoolean("suppressed"), o.optLong("lyricsCheckedAt"), o.optString("lyricsStatus"), o.optString("lyricsSource")) }
}
