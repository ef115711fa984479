/*
 * Holds one audio file's metadata as an immutable record and converts it to and from org.json
 * objects. json() writes every property under its own name, and from() reads that shape back into
 * a Track, so the two must change together whenever a field is added, renamed or reordered. The
 * companion also hashes a URI into a hex key.
 */
package com.daltelix.denzamusic

import java.security.MessageDigest
import org.json.JSONObject

data class Track(
    val id: String,
    val uri: String,
    val fileName: String,
    val title: String,
    val artist: String = "",
    val album: String = "",
    val taggedTitle: Boolean = false,
    val taggedArtist: Boolean = false,
    val durationMs: Long = 0,
    val sampleRate: Int = 0,
    val bitDepth: Int = 0,
    val channels: Int = 2,
    val codec: String = "FLAC",
    val folderUri: String = "",
    val folderName: String = "",
    val size: Long = 0,
    val modified: Long = 0,
    val localCover: String = "",
    val localLyrics: String = "",
    val available: Boolean = true
) {
    /**
     * Each put returns the same JSONObject, so the chain builds one object holding all twenty
     * fields.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("uri", uri)
        .put("fileName", fileName)
        .put("title", title)
        .put("artist", artist)
        .put("album", album)
        .put("taggedTitle", taggedTitle)
        .put("taggedArtist", taggedArtist)
        .put("durationMs", durationMs)
        .put("sampleRate", sampleRate)
        .put("bitDepth", bitDepth)
        .put("channels", channels)
        .put("codec", codec)
        .put("folderUri", folderUri)
        .put("folderName", folderName)
        .put("size", size)
        .put("modified", modified)
        .put("localCover", localCover)
        .put("localLyrics", localLyrics)
        .put("available", available)

    companion object {
        // The arguments are positional and must follow the constructor order. A missing id, uri or
        // fileName makes getString throw a JSONException. Other absent keys fall back to the opt
        // defaults, so a missing codec becomes an empty string rather than FLAC, while channels
        // and available still default to 2 and true.
        fun from(o: JSONObject): Track = Track(
            o.getString("id"),
            o.getString("uri"),
            o.getString("fileName"),
            o.optString("title"),
            o.optString("artist"),
            o.optString("album"),
            o.optBoolean("taggedTitle"),
            o.optBoolean("taggedArtist"),
            o.optLong("durationMs"),
            o.optInt("sampleRate"),
            o.optInt("bitDepth"),
            o.optInt("channels", 2),
            o.optString("codec"),
            o.optString("folderUri"),
            o.optString("folderName"),
            o.optLong("size"),
            o.optLong("modified"),
            o.optString("localCover"),
            o.optString("localLyrics"),
            o.optBoolean("available", true)
        )

        // Lowercase hex SHA-256 of the URI, used as a stable identifier.
        fun key(uri: String): String = MessageDigest.getInstance("SHA-256")
            .digest(uri.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
