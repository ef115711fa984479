/*
 * Looks up online lyrics for library tracks on one scheduled worker thread and saves results into
 * each track's extra record. enqueue() filters out tracks that already have usable lyrics, lack
 * query data or are inside a retry cooldown, then puts a job at the back of a keyed queue, or at
 * the front for priority requests. drain() takes one job at a time. Each job carries a gate token,
 * the track's revision and the current epoch, and valid() checks them before and after the lookup.
 * invalidate(), pausing and close() discard work by bumping the epoch and cancelling the "lyrics"
 * request group. A 60-second timer and fill() feed background jobs, and summary() reports queue
 * size plus an inventory recounted only when the library snapshot changes.
 */
package com.daltelix.denzamusic

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

/**
 * The default lookup fetches through the gate under the job's token, caps each response at 2 shl
 * 20 bytes (2,097,152), and tags requests with the "lyrics" group that invalidate() and pausing
 * cancel.
 */
class LyricsPrefetch(
    val app: MusicApp,
    private val gate: NetworkGate,
    private val revision: (String) -> Long,
    private val publishCandidates: (String, JSONArray) -> Unit,
    private val lookup: (Track, () -> Boolean, Long) -> OnlineLyrics.Result = { track, active, token ->
        OnlineLyrics { url -> String(gate.get(url, token, 2 shl 20, "lyrics"), Charsets.UTF_8) }.lookup(track, active)
    },
) {
    // Token, revision and epoch are stamped when the job is created, and valid() compares them
    // with current values, so a job made before a track edit or an invalidate() is dropped.
    private data class Job(
        val track: Track,
        val token: Long,
        val revision: Long,
        val epoch: Long,
        val background: Boolean,
    )

    private val lock = Any()
    // Keyed by track id, so a track is queued at most once; insertion order is processing order.
    // The running job is removed from here and held in active, which is why finding() checks both.
    private val queue = LinkedHashMap<String, Job>()
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var active: Job? = null
    // True while a drain chain exists. drain() clears it only when it finds the queue empty, so
    // enqueue() starts a new chain only after the previous one has stopped.
    private var scheduled = false
    @Volatile private var closed = false

    // Persisted first; the in-memory flag only changes once the preference is saved.
    @Volatile var paused: Boolean = app.prefs.getBoolean("lyrics_prefetch_paused", false)
        set(value) {
            // commit() writes synchronously. If it fails, the in-memory flag stays as it was and
            // only the note is shown.
            val saved = app.prefs.edit().putBoolean("lyrics_prefetch_paused", value).commit()
            if (!saved) {
                note = "暂停设置未保存，请重试"
                app.changed()
                return
            }
            field = value
            var cancelLookup = false
            if (value) {
                synchronized(lock) {
                    // Pausing drops only background jobs. If the running job is background,
                    // bumping the epoch makes valid() reject it, and the remaining foreground jobs
                    // are restamped with the new epoch so they survive.
                    queue.entries.removeAll { it.value.background }
                    cancelLookup = active?.background == true
                    if (cancelLookup) {
                        epoch++
                        queue.replaceAll { _, job -> job.copy(epoch = epoch) }
                    }
                }
                // The cancel runs outside the lock, after the queue is already consistent.
                if (cancelLookup) gate.cancelGroup("lyrics")
            } else fill()
            app.changed()
        }
    @Volatile private var epoch = 0L
    @Volatile private var note = ""

    init {
        // runCatching matters because an exception thrown from a fixed-delay task suppresses all
        // later runs of that task.
        worker.scheduleWithFixedDelay({ runCatching { fill() } }, 60, 60, TimeUnit.SECONDS)
    }

    fun finding(id: String): Boolean = synchronized(lock) {
        active?.track?.id == id || queue.containsKey(id)
    }

    fun fill(force: Boolean = false) {
        if (!gate.enabled || paused || closed) return
        worker.execute {
            // Pause and network state can change between fill() and this task actually running.
            if (!gate.enabled || paused) return@execute
            // The currently playing track is queued first.
            val tracks = app.tracks.filter { it.available }.sortedBy { if (it.id == app.currentPlaybackId) 0 else 1 }
            // notify = false avoids one change callback per track; a single app.changed() follows
            // the batch.
            tracks.forEach { enqueue(it, force, background = true, notify = false, priority = false) }
            app.changed()
        }
    }

    fun retryMissing() {
        paused = false
        // The setter can fail to save and leave paused true, so fill only runs if unpausing
        // actually took effect.
        if (!paused) fill(true)
    }

    fun invalidate() {
        synchronized(lock) {
            epoch++
            queue.clear()
        }
        gate.cancelGroup("lyrics")
    }

    fun enqueue(
        t: Track,
        force: Boolean = false,
        background: Boolean = false,
        notify: Boolean = true,
        priority: Boolean = !background,
    ): Boolean {
        if (!gate.enabled || !t.available || closed || (background && paused)) return false
        val extra = app.extras[t.id]
        if (extra?.suppressed == true || OnlineLyrics.usable(t.localLyrics) || OnlineLyrics.usable(extra?.lyrics.orEmpty())) return false
        val query = OnlineLyrics.queryTrack(t, extra)
        if (query.title.isBlank() || query.artist.isBlank() || query.durationMs <= 0) return false
        // Retry cooldown: a day after "not_found", a minute otherwise.
        if (!force && extra != null && System.currentTimeMillis() - extra.lyricsCheckedAt < if (extra.lyricsStatus == "not_found") 86_400_000 else 60_000) return false
        val token = gate.token()
        synchronized(lock) {
            if (active?.track?.id == t.id) return false
            // A duplicate always returns false, even when it is moved forward. The moved job keeps
            // its old token, revision and epoch; only the background flag is replaced.
            if (queue.containsKey(t.id)) {
                // A priority request moves the existing job to the front.
                if (priority) queue.remove(t.id)?.let { existing ->
                    val rest = LinkedHashMap(queue)
                    queue.clear()
                    queue[t.id] = existing.copy(background = background)
                    queue.putAll(rest)
                }
                return false
            }
            val job = Job(query, token, revision(t.id), epoch, background)
            // LinkedHashMap cannot insert at the head, so a priority job is placed first by
            // rebuilding the map.
            if (!priority) queue[t.id] = job else LinkedHashMap(queue).also { rest ->
                queue.clear()
                queue[t.id] = job
                queue.putAll(rest)
            }
            if (!scheduled) {
                scheduled = true
                worker.execute { drain() }
            }
        }
        if (notify) app.changed()
        return true
    }

    private fun valid(job: Job): Boolean = !closed && gate.valid(job.token) &&
        revision(job.track.id) == job.revision && job.epoch == epoch && (!job.background || !paused)

    private fun drain() {
        val job = synchronized(lock) {
            // The head is removed and marked active in one locked step, so finding() never misses
            // the track.
            queue.entries.firstOrNull()?.let { entry -> queue.remove(entry.key); active = entry.value; entry.value } ?: run {
                scheduled = false
                return
            }
        }
        try {
            // An early return still runs finally, which schedules the next drain.
            if (!valid(job) || (job.background && app.tracks.none { it.id == job.track.id && it.available })) return
            val result = lookup(job.track, { valid(job) }, job.token)
            // The result is applied through gate.ifCurrent for the job's token, and valid() is
            // rechecked because epoch, revision or pause can change during a long lookup.
            gate.ifCurrent(job.token) {
                if (!valid(job)) return@ifCurrent
                // Reads the stored extra fresh rather than the app.extras snapshot, so lyrics or a
                // suppression added during the lookup are not overwritten.
                val current = app.store.extra(job.track.id) ?: Extra()
                if (current.suppressed || OnlineLyrics.usable(current.lyrics)) return@ifCurrent
                val first = result.candidates.firstOrNull()
                val lyrics = first?.optString("lyrics").orEmpty()
                val source = first?.optString("source").orEmpty()
                if (result.responded) publishCandidates(job.track.id, JSONArray(result.candidates))
                // Blank fields keep existing values. Sources merge without duplicates: current "A
                // / B" plus "B" stays "A / B", and a blank new source is filtered out.
                app.store.saveExtra(job.track.id, current.copy(
                    lyrics = lyrics.ifBlank { current.lyrics },
                    lyricsSource = source.ifBlank { current.lyricsSource },
                    source = (current.source.split(" / ") + source).filter(String::isNotBlank).distinct().joinToString(" / "),
                    sourceUrl = current.sourceUrl.ifBlank { first?.optString("sourceUrl").orEmpty() },
                    lyricsCheckedAt = System.currentTimeMillis(),
                    lyricsStatus = when {
                        // "not_found" is set only when the lookup reports complete and triggers
                        // the day-long cooldown; an incomplete empty result becomes "unavailable"
                        // with the one-minute cooldown.
                        lyrics.isNotBlank() -> "found"
                        result.complete -> "not_found"
                        else -> "unavailable"
                    },
                ))
                note = ""
                app.reload()
            }
        } catch (_: Exception) {
            // lyricsCheckedAt is not updated on failure, so a later fill() can queue the track
            // again at once.
            note = "歌词任务暂未完成，将稍后重试"
        } finally {
            synchronized(lock) { active = null }
            app.changed()
            // Waits 300 ms between jobs and continues until drain() finds the queue empty.
            if (!closed) worker.schedule({ drain() }, 300, TimeUnit.MILLISECONDS)
        }
    }

    fun close() {
        // Set before invalidate() so valid() already fails for any running job.
        closed = true
        invalidate()
        worker.shutdownNow()
    }

    // These hold the last counted snapshots, compared by reference, not by content.
    @Volatile private var statsTracks: List<Track>? = null
    @Volatile private var statsExtras: Map<String, Extra>? = null
    @Volatile private var inventory = "正在统计本地歌词…"
    private val statsPending = AtomicBoolean(false)

    fun summary(): String {
        val tracksState = app.tracks
        val extrasState = app.extras
        // Recount in the background only when the library snapshot has changed.
        if (!closed && (statsTracks !== tracksState || statsExtras !== extrasState) && statsPending.compareAndSet(false, true)) {
            worker.execute {
                try {
                    inventory = countInventory(tracksState, extrasState)
                    statsTracks = tracksState
                    statsExtras = extrasState
                } finally {
                    statsPending.set(false)
                    app.changed()
                }
            }
        }
        // Counts the running job as pending too.
        val pending = synchronized(lock) { queue.size + if (active == null) 0 else 1 }
        val status = when {
            !gate.enabled -> "联网已关闭"
            paused -> "批量补全已暂停"
            pending > 0 -> "正在补全 · 待处理 $pending 首"
            else -> "已检查，缺失项按重试规则继续查找"
        }
        return "$status\n$inventory${if (note.isBlank()) "" else "\n$note"}"
    }

    private fun countInventory(tracks: List<Track>, extras: Map<String, Extra>): String {
        val available = tracks.filter { it.available }
        val local = available.count { OnlineLyrics.usable(it.localLyrics) }
        val downloaded = available.count { !OnlineLyrics.usable(it.localLyrics) && OnlineLyrics.usable(extras[it.id]?.lyrics.orEmpty()) }
        val missing = available.filter { !OnlineLyrics.usable(it.localLyrics) && !OnlineLyrics.usable(extras[it.id]?.lyrics.orEmpty()) }
        // The categories counted among missing tracks can overlap, so they need not add up to the
        // missing total.
        val needInfo = missing.count { OnlineLyrics.queryTrack(it, extras[it.id]).let { q -> q.artist.isBlank() || q.title.isBlank() || q.durationMs <= 0 } }
        val notFound = missing.count { extras[it.id]?.lyricsStatus == "not_found" }
        val temporary = missing.count { extras[it.id]?.lyricsStatus == "unavailable" }
        val suppressed = missing.count { extras[it.id]?.suppressed == true }
        return "本地歌词 $local · 已下载 $downloaded · 缺失 ${missing.size}\n" +
            "未找到 $notFound · 网络待重试 $temporary · 信息不足 $needInfo · 手动默认 $suppressed"
    }
}
