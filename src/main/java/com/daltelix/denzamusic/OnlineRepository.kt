/*
 * Looks up online metadata, cover art and artist descriptions for tracks, and stores the results
 * as per-track extras and match candidates. All fetches, choices, resets and cache clears run on
 * one single-threaded executor. fillLibrary queues every available track and pumpLibrary drains
 * the queue, with each finished ensure fetch pumping again. Gate tokens drop work started before
 * online mode changed, and per-track revision counters drop fetch results once choose,
 * resetToDefault or allowRetry has run after the fetch began. A fetch tries MusicBrainz, then
 * Cover Art Archive, then Wikipedia, and applyFetched merges what it found into the stored extra.
 */
package com.daltelix.denzamusic

import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class OnlineRepository(private val app: MusicApp) {
    /**
     * Starts enabled or disabled from the saved "online" preference, defaulting to enabled.
     */
    val gate = NetworkGate(app.prefs.getBoolean("online", true))
    /**
     * One worker thread runs tasks in submission order, so this class's store writes and reloads
     * never overlap each other.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Track ids whose metadata fetch is queued or running; a second ensure for the same id does
     * not schedule another fetch.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-track counters bumped by choose, resetToDefault and allowRetry; an absent id counts as
     * 0. A fetch records the value at scheduling time and discards its results if it has changed.
     */
    private val revisions = ConcurrentHashMap<String, Long>()
    /**
     * Lyrics work shares the gate and revisions, and its results replace only lyrics candidates
     * (lyrics = true), leaving metadata candidates in place.
     */
    internal val lyrics = LyricsPrefetch(
        app, gate, { id -> revisions[id] ?: 0L },
        { id, value -> replaceCandidates(id, value, true) }
    )
    /**
     * Guarded by its own monitor because fillLibrary fills it on the caller's thread while the
     * executor polls it.
     */
    private val libraryQueue = ArrayDeque<Track>()

    /**
     * Timestamp of the last MusicBrainz request.
     */
    @Volatile
    private var lastMusicBrainz = 0L

    fun findingLyrics(id: String) = lyrics.finding(id)

    /**
     * Replaces any leftover queue with the currently available tracks rather than appending, so no
     * track is queued twice.
     */
    fun fillLibrary() {
        lyrics.fill()
        synchronized(libraryQueue) {
            libraryQueue.clear()
            libraryQueue.addAll(app.tracks.filter { it.available })
        }
        pumpLibrary()
    }

    // Processes queued tracks one at a time; a started fetch pumps the queue again when it finishes.
    private fun pumpLibrary() {
        // Skips tracks that need no fetch within one task and stops at the first track whose
        // ensure schedules one; that fetch's finally block pumps the rest. With background = true,
        // ensure queues no lyrics, so true here means a fetch was scheduled.
        executor.execute {
            while (gate.enabled) {
                val track = synchronized(libraryQueue) { libraryQueue.pollFirst() } ?: return@execute
                if (ensure(track, background = true)) return@execute
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        // commit writes synchronously, so clearCache later reads the new value.
        app.prefs.edit().putBoolean("online", enabled).commit()
        gate.setEnabled(enabled)
        lyrics.invalidate()
        app.changed()
        if (enabled) fillLibrary()
    }

    /**
     * Returns true when a fetch was scheduled; otherwise it returns whether lyrics were queued.
     * Offline, unavailable or suppressed tracks return false without any work.
     */
    fun ensure(t: Track, force: Boolean = false, background: Boolean = false): Boolean {
        val extra = app.extras[t.id]
        if (!gate.enabled || !t.available || extra?.suppressed == true) return false
        val queuedLyrics = !background && lyrics.enqueue(t, force)
        // Freshness window: 604,800,000 ms is 7 days for "ready" results and 21,600,000 ms is 6
        // hours for any other status. For example, a ready extra checked 3 days ago is skipped,
        // while a failed one checked 7 hours ago is fetched again.
        val ttl = if (extra?.status == "ready") 604_800_000L else 21_600_000L
        if (!force && extra != null && System.currentTimeMillis() - extra.checkedAt < ttl) return queuedLyrics
        // add returns false when the id is already pending.
        if (!pending.add(t.id)) return queuedLyrics
        // Token and revision are captured now, so a gate change or a user action before the task
        // runs makes its results count as stale.
        val token = gate.token()
        val startedRevision = revisions[t.id] ?: 0L
        executor.execute {
            try {
                if (!gate.valid(token)) return@execute
                fetch(t, token, startedRevision)
            } catch (_: Exception) {
                // On failure, stamps checkedAt with an offline status so the next attempt waits
                // out the 6-hour window, but only if the gate and revision are unchanged.
                gate.ifCurrent(token) {
                    if ((revisions[t.id] ?: 0L) != startedRevision) return@ifCurrent
                    val old = app.store.extra(t.id) ?: Extra()
                    app.store.saveExtra(
                        t.id,
                        old.copy(
                            checkedAt = System.currentTimeMillis(),
                            status = "网络暂不可用，使用本地或默认显示"
                        )
                    )
                    app.reload()
                }
            } finally {
                // Clearing pending before pumping lets this track be fetched again later.
                pending.remove(t.id)
                pumpLibrary()
            }
        }
        return true
    }

    /**
     * Response bodies are limited to 2,097,152 bytes (2 MiB) and decoded as UTF-8.
     */
    private fun json(url: String, token: Long) =
        String(gate.get(url, token, 2_097_152), Charsets.UTF_8)

    /**
     * Query values are encoded by OkHttp's builder; a malformed base throws
     * IllegalArgumentException.
     */
    private fun url(base: String, vararg pairs: Pair<String, String>): String =
        base.toHttpUrl().newBuilder().apply { pairs.forEach { addQueryParameter(it.first, it.second) } }.build().toString()

    /**
     * Each stage has its own catch, so a failed lookup leaves the later stages running.
     * remoteChecked becomes true only after a MusicBrainz reply is parsed.
     */
    private fun fetch(t: Track, token: Long, revision: Long) {
        val extra = app.store.extra(t.id) ?: Extra()
        var releaseId = ""
        var replacement = extra
        val candidates = JSONArray()
        var remoteChecked = false

        if (!gate.valid(token)) return
        // MusicBrainz is asked only when the track lacks a cover or the stored extra lacks an
        // artist.
        if (app.cover(t) == null || extra.artist.isBlank()) {
            try {
            throttleMusicBrainz(token)
            val artist = t.artist.ifBlank { extra.artist }
            val album = t.album.ifBlank { extra.album }
            // For example, title "Song" by "A" with no album gives recording:"Song" AND
            // artist:"A".
            val query = buildString {
                append("recording:\"${escape(t.title)}\"")
                if (artist.isNotBlank()) append(" AND artist:\"${escape(artist)}\"")
                if (album.isNotBlank()) append(" AND release:\"${escape(album)}\"")
            }
            val root = JSONObject(
                json(
                    url(
                        "https://musicbrainz.org/ws/2/recording/",
                        "query" to query,
                        "fmt" to "json",
                        "limit" to "8"
                    ),
                    token
                )
            )
            remoteChecked = true
            val recordings = root.optJSONArray("recordings") ?: JSONArray()
            // Artist credits are joined as "A / B", and length is converted from ms to seconds
            // (215000 becomes 215.0; a missing length gives 0.0).
            val strictMatches = (0 until recordings.length()).map { index ->
                val recording = recordings.getJSONObject(index)
                val credits = recording.optJSONArray("artist-credit") ?: JSONArray()
                val names = (0 until credits.length()).mapNotNull {
                    credits.optJSONObject(it)?.optString("name")
                }
                Triple(recording, names.joinToString(" / "), recording.optLong("length") / 1000.0)
            }.filter { (recording, name, durationSeconds) ->
                recording.optInt("score") >= 95 && MatchRules.compatible(
                    t.title,
                    artist,
                    t.durationMs,
                    recording.optString("title"),
                    name,
                    durationSeconds
                )
            }.mapNotNull { (recording, name, durationSeconds) ->
                val releases = recording.optJSONArray("releases") ?: JSONArray()
                // With no album known, the first release is used; otherwise a release whose
                // normalized title equals the album is required, and a recording without one is
                // dropped.
                val selectedRelease = (0 until releases.length())
                    .map { releases.getJSONObject(it) }
                    .let { options ->
                        if (album.isBlank()) {
                            options.firstOrNull()
                        } else {
                            options.firstOrNull { MatchRules.normalized(it.optString("title")) == MatchRules.normalized(album) }
                        }
                    }
                selectedRelease?.let { release ->
                    JSONObject().apply {
                        put("title", recording.optString("title"))
                        put("artist", name)
                        put("album", release.optString("title"))
                        put("releaseId", release.optString("id"))
                        put("source", "MusicBrainz")
                        put("sourceUrl", "https://musicbrainz.org/recording/${recording.optString("id")}")
                        put("duration", durationSeconds)
                    }
                }
            }
            // At most five matches are stored as candidates, but all of them count toward the
            // uniqueness check.
            for (index in 0 until strictMatches.size.coerceAtMost(5)) {
                candidates.put(strictMatches[index])
            }
            // Only adopt metadata automatically when all matches agree on artist (and album when none is known).
            val unique = strictMatches.map { MatchRules.normalized(it.optString("artist")) }.distinct().size == 1 &&
                (album.isNotBlank() || strictMatches.map { MatchRules.normalized(it.optString("album")) }.distinct().size == 1)
            // Only blank fields of the stored extra are filled. An empty match list already makes
            // unique false, because distinct() yields size 0.
            strictMatches.firstOrNull()?.let { first ->
                if (unique) {
                    releaseId = first.optString("releaseId")
                    replacement = extra.copy(
                        title = extra.title.ifBlank { first.optString("title") },
                        artist = extra.artist.ifBlank { first.optString("artist") },
                        album = extra.album.ifBlank { first.optString("album") },
                        source = listOf(extra.source, "MusicBrainz").filter { it.isNotBlank() }.distinct().joinToString(" / "),
                        sourceUrl = extra.sourceUrl.ifBlank { first.optString("sourceUrl") }
                    )
                }
            }
            } catch (_: Throwable) {
            }
        }

        if (!gate.valid(token)) return
        // The release id must be 36 characters of lowercase hex and hyphens, the shape of a
        // MusicBrainz id, before Cover Art Archive is queried.
        if (t.localCover.isBlank() && replacement.cover.isBlank() && releaseId.matches(Regex("[0-9a-f-]{36}"))) {
            try {
                replacement = replacement.copy(cover = cover(t.id, releaseId, token))
            } catch (_: Throwable) {
            }
        }

        // The track's own artist takes precedence over one found on MusicBrainz.
        val name = t.artist.ifBlank { replacement.artist }
        if (name.isNotBlank() && replacement.info.isBlank()) {
            try {
                // The name is added as a path segment, so OkHttp percent-encodes spaces and
                // slashes.
                val root = JSONObject(
                    json(
                        "https://zh.wikipedia.org/api/rest_v1/page/summary/"
                            .toHttpUrl()
                            .newBuilder()
                            .addPathSegment(name)
                            .build()
                            .toString(),
                        token
                    )
                )
                val description = root.optString("description")
                // A summary is accepted only for a standard page whose description contains one of
                // these music-related words.
                val artistLike = listOf("歌手", "音乐", "樂", "乐队", "作曲", "演唱", "歌唱").any { description.contains(it) }
                if (root.optString("type") == "standard" && artistLike) {
                    // The extract is cut to 8,000 characters.
                    replacement = replacement.copy(
                        info = root.optString("extract").take(8_000),
                        source = listOf(replacement.source, "Wikipedia").filter { it.isNotBlank() }.joinToString(" / "),
                        sourceUrl = root.optJSONObject("content_urls")?.optJSONObject("desktop")?.optString("page") ?: ""
                    )
                }
            } catch (_: Throwable) {
            }
        }

        gate.ifCurrent(token) {
            applyFetched(t, revision, candidates, replacement, remoteChecked)
        }
    }

    /**
     * Replaces Lucene query syntax characters with spaces so a title cannot break out of its
     * quotes; "Song (Live)" becomes "Song  Live".
     */
    private fun escape(s: String) = s.replace(Regex("[\\\\\"\\[\\]{}():+!^~*?]"), " ").trim()

    private fun applyFetched(
        t: Track,
        revision: Long,
        candidates: JSONArray,
        fetched: Extra,
        remoteChecked: Boolean
    ) {
        // A choose, reset or retry since the fetch began wins over these results.
        if ((revisions[t.id] ?: 0L) != revision) return
        replaceCandidates(t.id, candidates, lyrics = false)
        val old = app.store.extra(t.id) ?: Extra()
        // Stored title, artist, album and sourceUrl take precedence, while fetched cover and info
        // replace stored ones when non-blank.
        app.store.saveExtra(
            t.id,
            old.copy(
                title = old.title.ifBlank { fetched.title },
                artist = old.artist.ifBlank { fetched.artist },
                album = old.album.ifBlank { fetched.album },
                cover = fetched.cover.ifBlank { old.cover },
                info = fetched.info.ifBlank { old.info },
                source = mergeSources(old.source, fetched.source),
                sourceUrl = old.sourceUrl.ifBlank { fetched.sourceUrl },
                checkedAt = System.currentTimeMillis(),
                status = if (remoteChecked) "ready"
                else "网络暂不可用，使用本地或默认显示"
            )
        )
        app.reload()
        // Lyrics are queued again with force, since the metadata may now be better.
        lyrics.enqueue(t, force = true)
        trimCache()
    }

    /**
     * Entries whose source is in OnlineLyrics.sources are lyrics candidates. The flag picks which
     * family is replaced: with lyrics = false, lyrics entries are kept and old metadata entries
     * are swapped for the incoming ones.
     */
    private fun replaceCandidates(
        id: String,
        incoming: JSONArray,
        lyrics: Boolean
    ) {
        val existing = app.store.candidates(id)
        val retained = JSONArray()
        for (index in 0 until existing.length()) {
            val item = existing.optJSONObject(index) ?: continue
            if ((item.optString("source") in OnlineLyrics.sources) != lyrics) {
                retained.put(item)
            }
        }
        for (index in 0 until incoming.length()) {
            incoming.optJSONObject(index)?.let(retained::put)
        }
        app.store.setCandidates(id, retained)
    }

    /**
     * "MusicBrainz" merged with "MusicBrainz / Wikipedia" gives "MusicBrainz / Wikipedia".
     */
    private fun mergeSources(a: String, b: String) =
        (a.split(" / ") + b.split(" / ")).filter { it.isNotBlank() }.distinct().joinToString(" / ")

    /**
     * Metadata fields come from the candidate even when blank, while lyrics and lyricsSource stay
     * as they were unless the candidate carries lyrics.
     */
    private fun candidateExtra(candidate: JSONObject, old: Extra = Extra()): Extra =
        old.copy(
            title = candidate.optString("title"),
            artist = candidate.optString("artist"),
            album = candidate.optString("album"),
            lyrics = candidate.optString("lyrics").ifBlank { old.lyrics },
            lyricsSource = if (candidate.optString("lyrics").isNotBlank()) {
                candidate.optString("source")
            } else {
                old.lyricsSource
            },
            source = candidate.optString("source"),
            sourceUrl = candidate.optString("sourceUrl"),
            suppressed = false
        )

    // Keeps MusicBrainz requests at least 1.1 s apart.
    private fun throttleMusicBrainz(token: Long) {
        // Polls every 80 ms. Cancellation throws, which fetch's catch absorbs with remoteChecked
        // still false.
        while (System.currentTimeMillis() - lastMusicBrainz < 1_100) {
            if (!gate.valid(token)) throw IOException("已取消")
            Thread.sleep(80)
        }
        lastMusicBrainz = System.currentTimeMillis()
    }

    /**
     * Prefers the front image's 500 px thumbnail and falls back to the full image. It downloads at
     * most 6,291,456 bytes (6 MiB), accepts only https URLs, and returns "" when nothing is usable
     * or the token has gone stale.
     */
    private fun cover(trackId: String, releaseId: String, token: Long): String {
        val root =
            JSONObject(json("https://coverartarchive.org/release/$releaseId", token))
        val images = root.optJSONArray("images") ?: return ""
        val front = (0 until images.length())
            .map { images.getJSONObject(it) }
            .firstOrNull { it.optBoolean("front") } ?: return ""
        val imageUrl =
            front.optJSONObject("thumbnails")?.optString("500").orEmpty().ifBlank { front.optString("image") }
        if (!imageUrl.startsWith("https://")) return ""
        val bytes = gate.get(imageUrl, token, 6_291_456)
        return gate.ifCurrent(token) {
            ImageCache.write(app.onlineArt, "$trackId-$releaseId.jpg", bytes)
        } ?: ""
    }

    fun choose(track: Track, candidate: JSONObject) {
        // Bumping the revision before queueing makes any earlier fetch of this track discard its
        // results, including its failure-status write.
        revisions.merge(track.id, 1L, Long::plus)
        val token = gate.token()
        executor.execute { chooseInBackground(track, candidate, token) }
    }

    private fun chooseInBackground(track: Track, candidate: JSONObject, token: Long) {
        // suppressed = true makes ensure skip this track, so automatic fetches cannot overwrite
        // the user's choice.
        var extra = candidateExtra(candidate, app.store.extra(track.id) ?: Extra()).copy(
            checkedAt = System.currentTimeMillis(),
            status = "ready",
            suppressed = true
        )
        val releaseId = candidate.optString("releaseId")
        if (gate.valid(token) && releaseId.matches(Regex("[0-9a-f-]{36}"))) {
            try {
                extra = extra.copy(cover = cover(track.id, releaseId, token))
            } catch (_: Throwable) {
            }
        }
        app.store.saveExtra(track.id, extra)
        app.reload()
    }

    fun resetToDefault(id: String) {
        // The saved extra is blank and suppressed, so the track keeps local or default data and is
        // not fetched again automatically.
        revisions.merge(id, 1L, Long::plus)
        executor.execute {
            app.store.saveExtra(
                id,
                Extra(checkedAt = System.currentTimeMillis(), status = "已恢复本地/默认资料", suppressed = true)
            )
            app.reload()
        }
    }

    fun allowRetry(t: Track) {
        revisions.merge(t.id, 1L, Long::plus)
        executor.execute {
            // Saving a blank extra clears suppressed and checkedAt, so the forced ensure passes
            // its checks and its fetch queues behind this task.
            app.store.saveExtra(t.id, Extra())
            app.reload()
            ensure(t, force = true)
        }
    }

    fun clearCache() {
        // Disabling the gate first stops pumps and new ensure calls while files are deleted. It is
        // restored from the saved preference afterwards, and the library is queued again.
        gate.setEnabled(false)
        lyrics.invalidate()
        // Deletion runs on the executor, so fetches queued before it finish first, and with the
        // gate off they bail out.
        executor.execute {
            app.store.clearDownloadedExtras()
            app.onlineArt.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
            app.reload()
            gate.setEnabled(app.prefs.getBoolean("online", true))
            fillLibrary()
            app.changed()
        }
    }

    // Deletes the oldest cached artwork until the cache is within 128 MiB.
    private fun trimCache() {
        // Files are sorted oldest first by modification time. For example, 130 MiB with a 3 MiB
        // oldest file deletes that file and stops at 127 MiB; a failed delete leaves the total
        // unchanged.
        val files =
            app.onlineArt.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }
                ?: emptyList()
        var total = files.sumOf { it.length() }
        val limit = 128L * 1024 * 1024
        for (file in files) {
            if (total <= limit) break
            val size = file.length()
            if (file.delete()) total -= size
        }
    }
}
