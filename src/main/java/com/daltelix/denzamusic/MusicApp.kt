/*
 * Serves as the process-wide application object: it owns the store, scanner and online repository
 * and keeps volatile copies of the library state that the rest of the app reads instead of
 * querying the store. onCreate queues one startup task on io, which runs in order: sync folder
 * playlists, reload, update the scan status, then start online.fillLibrary. reload copies all
 * library state while holding the store's monitor, then posts change notifications to the main
 * thread. A directory reload also bumps directoryRevision and runs directoryListeners before the
 * general listeners.
 */
package com.daltelix.denzamusic

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MusicApp : Application() {
    lateinit var store: MusicStore
        private set
    lateinit var scanner: LibraryScanner
        private set
    lateinit var online: OnlineRepository
        private set
    val main = Handler(Looper.getMainLooper())

    /**
     * Single thread, so the startup task and lyric-offset changes run one at a time, in the order
     * they were submitted.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor()
    val images: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    var tracks: List<Track> = emptyList()
        private set

    @Volatile
    var activeRoot: String? = null
        private set

    @Volatile
    var extras: Map<String, Extra> = emptyMap()
        private set

    @Volatile
    var lyricTimings: Map<String, Long> = emptyMap()
        private set

    /** Bumped each time a directory selection has been reloaded. */
    @Volatile
    var directoryRevision: Int = 0
        private set

    @Volatile
    var blockedIds: Set<String> = emptySet()
        private set

    val directoryListeners = CopyOnWriteArraySet<() -> Unit>()
    val listeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Lazy, so filesDir is not read while the object is being constructed; the folder is created
     * on first access.
     */
    val localArt by lazy { File(filesDir, "local-art").apply { mkdirs() } }
    val onlineArt by lazy { File(filesDir, "online-art").apply { mkdirs() } }

    @Volatile var currentPlaybackId: String? = null
    @Volatile var finishingPlaybackId: String? = null

    val prefs: SharedPreferences by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    fun autoResume(): Boolean = prefs.getBoolean("auto_resume", true)

    @Volatile
    var scanStatus = "请选择内部存储中的音乐文件夹"
        private set

    override fun onCreate() {
        super.onCreate()
        store = MusicStore(this)
        scanner = LibraryScanner(this)
        online = OnlineRepository(this)
        io.execute {
            val root = store.activeRoot()
            // The sync only runs once a root has been chosen, and it is given blocked tracks as
            // well.
            if (root != null) store.syncFolderPlaylists(root, store.activeTracksIncludingBlocked())
            // The status line is left alone while a scan is running; with 3 available tracks it
            // reports 3, otherwise it says whether a root exists.
            reload(); if (!scanner.isScanning) setScanStatus(if (tracks.any { it.available }) "已收录 ${tracks.count { it.available }} 首无损歌曲" else if (activeRoot != null) "此目录没有支持的无损歌曲" else "请选择内部存储中的音乐文件夹"); online.fillLibrary()
        }
    }

    /**
     * Concurrent reloads run one after another, and the five reads happen inside
     * synchronized(store), so no other block locked on store can run between them.
     */
    @Synchronized
    fun reload(directorySelected: Boolean = false) {
        synchronized(store) {
            blockedIds = store.blockedIds()
            tracks = store.tracks()
            activeRoot = store.activeRoot()
            extras = store.extras()
            lyricTimings = store.lyricTimings()
        }
        // directoryRevision is only changed on the main thread, just before any listener runs.
        if (directorySelected) main.post { directoryRevision++; directoryListeners.forEach { it() }; listeners.forEach { it() } }
        else changed()
    }
    fun changed() { main.post { listeners.forEach { it() } } }
    fun setScanStatus(text: String) { scanStatus = text; changed() }

    /**
     * The active root wins; the legacy "roots" preference set is used only when none is set.
     */
    fun roots(): Set<String> = activeRoot?.let { setOf(it) } ?: legacyRoots()

    fun legacyRoots(): Set<String> = prefs.getStringSet("roots", emptySet())?.toSet() ?: emptySet()

    fun pruneGrants(keep: Set<String>) {
        // The scanner's staged selection is kept even if it is not in keep.
        val allowed = keep + listOfNotNull(scanner.stagedSelection)
        // Each read grant whose URI string is not allowed is released; a failure is ignored so the
        // remaining grants are still processed.
        contentResolver.persistedUriPermissions.filter { it.isReadPermission && it.uri.toString() !in allowed }.forEach {
            runCatching { contentResolver.releasePersistableUriPermission(it.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    fun source(uri: Uri): ByteSource = ResolverSource(this, uri)

    /** Usable local lyrics win over online lyrics. */
    fun effectiveLyrics(t: Track): String =
        t.localLyrics.takeIf { OnlineLyrics.usable(it) } ?: extras[t.id]?.lyrics ?: ""

    /**
     * The key includes a fingerprint of the lyrics text, so different text finds no saved offset
     * and gets 0.
     */
    fun lyricOffset(t: Track, raw: String = effectiveLyrics(t)): Long =
        lyricTimings[LyricTiming.key(t.id, LyricTiming.fingerprint(raw))] ?: 0L

    /** `delta=null` resets the offset to zero. */
    fun adjustLyrics(id: String, hash: String, delta: Long?, done: (Result<Long>) -> Unit) = io.execute {
        val result = runCatching {
            val key = LyricTiming.key(id, hash)
            // Reads the current value from the store, not from the cached map.
            val current = store.lyricTimings()[key] ?: 0L
            // With current 200 and delta -500, next is -300, always kept within ±LIMIT_MS.
            val next = if (delta == null) 0L else (current + delta).coerceIn(-LyricTiming.LIMIT_MS, LyricTiming.LIMIT_MS)
            store.saveLyricTiming(id, hash, next); lyricTimings = store.lyricTimings(); next
        }
        // done always runs on the main thread; listeners are notified only on success.
        main.post { done(result); if (result.isSuccess) changed() }
    }

    /**
     * A named local cover file that exists wins; otherwise an existing online cover is used;
     * otherwise null.
     */
    fun cover(t: Track): File? = t.localCover.takeIf { it.isNotBlank() }
        ?.let { File(localArt, it) }?.takeIf { it.exists() }
        ?: extras[t.id]?.cover?.takeIf { it.isNotBlank() }?.let { File(onlineArt, it) }?.takeIf { it.exists() }
}
