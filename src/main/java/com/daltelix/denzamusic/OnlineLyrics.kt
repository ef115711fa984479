/*
 * Fetches lyrics for a track from four online sources through the injected `get` function and
 * returns them as ranked JSON candidates. `lookup` calls the source functions in an order chosen
 * from the track text, and stops early once any collected candidate parses as synced. Each source
 * builds request URLs with `url`, keeps only rows that pass `compatible`, and wraps lyrics through
 * `candidate`, which drops empty ones. The companion's `compatible` is the shared matching rule:
 * equal normalized titles, a close duration, and a matching artist credit.
 */
package com.daltelix.denzamusic

import java.util.Base64
import kotlin.math.abs
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class OnlineLyrics(private val get: (String) -> String) {
    /**
     * `complete` defaults to `responded`, so the early return in `lookup` reports empty input as
     * both responded and complete.
     */
    data class Result(val candidates: List<JSONObject>, val responded: Boolean, val complete: Boolean = responded)

    fun lookup(t: Track, active: () -> Boolean): Result {
        /**
         * Without a title, artist and positive duration, no request is made.
         */
        if (t.title.isBlank() || t.artist.isBlank() || t.durationMs <= 0) return Result(emptyList(), true)
        /**
         * Han characters anywhere in title or artist move `kugou` and `qqMusic` ahead of `lrclib`;
         * `netease` runs last in both orders.
         */
        val order = if (cjk.containsMatchIn(t.title + t.artist))
            listOf(::kugou, ::qqMusic, ::lrclib, ::netease)
        else listOf(::lrclib, ::kugou, ::qqMusic, ::netease)
        var responded = false
        var complete = 0
        val all = mutableListOf<JSONObject>()
        for (source in order) {
            // Cancellation is checked only between sources; a request already in flight still
            // finishes.
            if (!active()) break
            // A thrown error skips just this source. Any success, even an empty list, counts as a
            // response, so `complete` is true only when every source in the order ran and
            // succeeded.
            val result = runCatching { source(t) }
            if (result.isSuccess) {
                responded = true
                complete++
                all += result.getOrThrow()
            }
            // Stop querying further sources once a synced candidate is available
            if (all.any { LrcParser.parse(it.optString("lyrics")).synced }) break
        }
        /**
         * Candidates store duration in seconds. For a 200000 ms track, a 198.5 s candidate ranks
         * by a gap of 1500.
         */
        return Result(all.sortedWith(
            compareByDescending<JSONObject> { LrcParser.parse(it.optString("lyrics")).synced }
                .thenBy { abs(it.optDouble("duration") * 1000 - t.durationMs) }
        ), responded, complete == order.size)
    }

    private fun lrclib(t: Track): List<JSONObject> {
        // Checks at most 30 result rows and keeps up to 8 matches.
        val rows = JSONArray(get(url("https://lrclib.net/api/search", "track_name" to t.title, "artist_name" to t.artist)))
        return (0 until minOf(rows.length(), 30)).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            val title = row.optString("trackName"); val artist = row.optString("artistName")
            // Seconds are converted to milliseconds; a missing duration becomes 0, which
            // `compatible` rejects.
            val duration = (row.optDouble("duration", 0.0) * 1000).toLong()
            if (!compatible(t, title, artist, duration)) return@mapNotNull null
            // Synced lyrics are preferred over plain ones. A JSON null can come back from
            // `optString` as the text "null", which is treated as empty here.
            candidate(title, artist, row.optString("albumName"), duration,
                row.optString("syncedLyrics").takeIf { it != "null" }.orEmpty()
                    .ifBlank { row.optString("plainLyrics").takeIf { it != "null" }.orEmpty() },
                "LRCLIB", "https://lrclib.net/api/get/${row.optLong("id")}")
        }.take(8)
    }

    private fun kugou(t: Track): List<JSONObject> {
        // Try a keyword search without a file hash first, then fall back to a hash from the song search
        val first = runCatching { kugouLyrics(t, "") }
        // An error from the keyword attempt is kept so it can be rethrown if the hash fallback
        // also finds nothing.
        val found = first.getOrNull()
        if (!found.isNullOrEmpty()) return found
        val rows = JSONObject(get(url("https://songsearch.kugou.com/song_search_v2", "keyword" to "${t.artist} ${t.title}",
            "page" to "1", "pagesize" to "12", "platform" to "WebFilter")))
            .optJSONObject("data")?.optJSONArray("lists") ?: return emptyList()
        // Song-search durations are in seconds; the compatible row closest in length is picked.
        val row = (0 until minOf(rows.length(), 12)).mapNotNull(rows::optJSONObject)
            .filter { compatible(t, it.optString("SongName"), it.optString("SingerName"), it.optLong("Duration") * 1000) }
            .minByOrNull { abs(it.optLong("Duration") * 1000 - t.durationMs) }
        // Takes the first of the three hash fields that holds exactly 32 hex digits.
        val hash = row?.let { item -> listOf("HQFileHash", "SQFileHash", "FileHash")
            .map { item.optString(it) }.firstOrNull { it.matches(Regex("[0-9a-fA-F]{32}")) } }.orEmpty()
        if (hash.isBlank()) {
            // Rethrowing makes `lookup` count the source as failed instead of as an empty success.
            first.exceptionOrNull()?.let { throw it }
            return emptyList()
        }
        return kugouLyrics(t, hash)
    }

    /**
     * Candidate durations from this endpoint are already in milliseconds. Only the two closest
     * matches are downloaded.
     */
    private fun kugouLyrics(t: Track, hash: String): List<JSONObject> {
        val response = JSONObject(get(url("https://lyrics.kugou.com/search", "ver" to "1", "man" to "no", "client" to "pc",
            "keyword" to "${t.artist} - ${t.title}", "duration" to t.durationMs.toString(), "hash" to hash)))
        val rows = response.optJSONArray("candidates") ?: return emptyList()
        return (0 until minOf(rows.length(), 20)).mapNotNull(rows::optJSONObject)
            .filter { compatible(t, it.optString("song"), it.optString("singer"), it.optLong("duration")) }
            .sortedBy { abs(it.optLong("duration") - t.durationMs) }.take(2).mapNotNull { row ->
                val id = row.optString("id"); val key = row.optString("accesskey")
                // Rows whose id is not 1–20 digits, or whose access key is empty or over 256
                // characters, are skipped before any download.
                if (!Regex("[0-9]{1,20}").matches(id) || key.length !in 1..256) return@mapNotNull null
                val payload = JSONObject(get(url("https://lyrics.kugou.com/download", "ver" to "1", "client" to "pc",
                    "id" to id, "accesskey" to key, "fmt" to "lrc", "charset" to "utf8"))).optString("content")
                // Size is bounded before decoding. Invalid Base64 drops only this row, while a
                // failed download request throws out of the whole call.
                if (payload.length !in 1..393216) return@mapNotNull null
                val raw = runCatching { String(Base64.getDecoder().decode(payload), Charsets.UTF_8) }.getOrNull() ?: return@mapNotNull null
                candidate(row.optString("song"), row.optString("singer"), "", row.optLong("duration"), raw, "酷狗歌词", "https://lyrics.kugou.com/")
            }
    }

    private fun netease(t: Track): List<JSONObject> {
        val rows = JSONObject(get(url("https://music.163.com/api/search/get/web", "csrf_token" to "",
            "s" to "${t.title} ${t.artist}", "type" to "1", "offset" to "0", "total" to "true", "limit" to "50")))
            .optJSONObject("result")?.optJSONArray("songs") ?: return emptyList()
        // Artists are joined with "、" so `compatible` can match one credited name. Up to 50 rows
        // are filtered and the 4 closest in length are kept.
        return (0 until minOf(rows.length(), 50)).mapNotNull(rows::optJSONObject).filter { item ->
            compatible(t, item.optString("name"), item.optJSONArray("artists")?.let { artists ->
                (0 until artists.length()).mapNotNull { artists.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }.joinToString("、")
            }.orEmpty(), item.optLong("duration"))
        }.sortedBy { abs(it.optLong("duration") - t.durationMs) }.take(4).mapNotNull { song ->
            val id = song.optLong("id"); if (id <= 0) return@mapNotNull null
            // There is no `runCatching` here, so one failed lyric request fails the whole source.
            val lyric = JSONObject(get(url("https://music.163.com/api/song/lyric", "id" to id.toString(),
                "lv" to "1", "kv" to "1", "tv" to "-1"))).optJSONObject("lrc")?.optString("lyric").orEmpty()
            candidate(song.optString("name"), song.optJSONArray("artists")?.let { artists ->
                (0 until artists.length()).mapNotNull { artists.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }.joinToString("、")
            }.orEmpty(), song.optJSONObject("album")?.optString("name").orEmpty(),
                song.optLong("duration"), lyric, "网易云音乐", "https://music.163.com/#/song?id=$id")
        }
    }

    private fun qqMusic(t: Track): List<JSONObject> {
        val songs = jsonObject(get(url("https://c.y.qq.com/soso/fcgi-bin/client_search_cp", "w" to "${t.title} ${t.artist}", "format" to "json", "p" to "1", "n" to "20")))
            .optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list") ?: return emptyList()
        return (0 until minOf(songs.length(), 20)).mapNotNull { index ->
            val song = songs.optJSONObject(index) ?: return@mapNotNull null
            val artist = song.optJSONArray("singer")?.let { rows ->
                (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }.joinToString("、")
            }.orEmpty()
            // `interval` is in seconds.
            val duration = song.optLong("interval") * 1000
            val mid = song.optString("songmid")
            if (mid.isBlank() || !compatible(t, song.optString("songname"), artist, duration)) return@mapNotNull null
            // A failed lyric request drops only this song. Every compatible song among the first
            // 20 is fetched before trimming to 4.
            val response = runCatching {
                jsonObject(get(url("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg", "songmid" to mid, "format" to "json", "nobase64" to "1")))
            }.getOrNull() ?: return@mapNotNull null
            candidate(song.optString("songname"), artist, song.optString("albumname"), duration,
                response.optString("lyric"), "QQ音乐", "https://y.qq.com/n/ryqq/songDetail/$mid")
        }.sortedBy { abs(it.optDouble("duration") * 1000 - t.durationMs) }.take(4)
    }

    // Strips an optional JSONP "callback(...)" wrapper
    private fun jsonObject(raw: String): JSONObject {
        val text = raw.trim()
        // Only the exact `callback(` prefix is unwrapped; any other text is parsed unchanged.
        val body = if (text.startsWith("callback(")) text.removePrefix("callback(").removeSuffix(")") else text
        return JSONObject(body)
    }

    /**
     * Returns null when the text has neither plain lyrics nor a non-blank timed line, so callers'
     * `mapNotNull` drops it.
     */
    private fun candidate(title: String, artist: String, album: String, duration: Long, raw: String, source: String, link: String): JSONObject? {
        // Caps lyrics at 262144 characters after trimming.
        val text = raw.trim().take(262_144)
        val parsed = LrcParser.parse(text)
        if (parsed.plain.isBlank() && parsed.lines.none { it.text.isNotBlank() }) return null
        return JSONObject().put("title", title).put("artist", artist).put("album", album)
            .put("duration", duration / 1000.0).put("lyrics", text).put("source", source).put("sourceUrl", link)
    }

    private fun url(base: String, vararg params: Pair<String, String>): String {
        val builder = base.toHttpUrl().newBuilder()
        // `addQueryParameter` percent-encodes names and values, so titles with spaces or `&` are
        // safe to pass.
        params.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build().toString()
    }

    companion object {
        /**
         * The source labels that `candidate` writes into each result.
         */
        val sources = setOf("LRCLIB", "酷狗歌词", "网易云音乐", "QQ音乐")
        private val cjk = Regex("[\\p{IsHan}]")
        /**
         * Separators between names in an artist credit, including the full-width comma and
         * semicolon.
         */
        private val credits = Regex("[、/&;,，；]+")

        /**
         * Applies the same emptiness test as `candidate` to lyrics obtained elsewhere.
         */
        fun usable(raw: String): Boolean {
            if (raw.isBlank()) return false
            val parsed = LrcParser.parse(raw)
            return parsed.plain.isNotBlank() || parsed.lines.any { it.text.isNotBlank() }
        }

        /**
         * A field from `extra` replaces the track's own only when that field is not tagged and
         * `extra` holds a non-blank value. Both results are trimmed.
         */
        fun queryTrack(t: Track, extra: Extra?): Track = t.copy(
            title = (if (!t.taggedTitle && !extra?.title.isNullOrBlank()) extra!!.title else t.title).trim(),
            artist = (if (!t.taggedArtist && !extra?.artist.isNullOrBlank()) extra!!.artist else t.artist).trim()
        )

        internal fun compatible(t: Track, title: String, artist: String, durationMs: Long): Boolean {
            val local = MatchRules.normalized(t.title)
            val localArtist = MatchRules.normalized(t.artist)
            // Durations may differ by at most 4000 ms. For a 210000 ms track, 213500 passes and
            // 214500 fails.
            if (local.isBlank() || localArtist.isBlank() || t.durationMs <= 0 || durationMs <= 0 ||
                local != MatchRules.normalized(title) ||
                abs(t.durationMs - durationMs) > 4000) return false
            // Accept when the local artist equals the full credit or any single credited name
            return localArtist == MatchRules.normalized(artist) ||
                artist.split(credits).any { MatchRules.normalized(it) == localArtist }
        }
    }
}
