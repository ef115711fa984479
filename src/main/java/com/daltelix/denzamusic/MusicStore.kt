/*
 * Keeps a local music library in SQLite: scanned tracks grouped by root folder, per-track extras
 * and lookup candidates as JSON, favorites, blocked tracks, user and folder playlists, and lyric
 * timing offsets. Tracks and extras are stored as JSON payload text and rebuilt with Track.from or
 * Extra.from on every read. A single library_settings row names the active root, and most track
 * queries hide other roots and blocked ids through shared SQL fragments. Every public method is
 * synchronized on the instance, so a read-then-write sequence such as toggleFavorite does not
 * interleave with other calls on the same object.
 */
package com.daltelix.denzamusic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.TreeSet
import java.util.UUID

class MusicStore(context: Context) : SQLiteOpenHelper(context, "library.db", null, 6) {
    /**
     * Write-ahead logging lets readers keep querying while a write transaction such as replaceRoot
     * is open.
     */
    init { setWriteAheadLoggingEnabled(true) }
    /**
     * count comes from playlists() and counts playlist_tracks rows, so blocked tracks still add to
     * it.
     */
    data class Playlist(val id: String, val name: String, val count: Int)
    /**
     * The subquery refers to the bare table name tracks, so it only fits queries that do not alias
     * that table; playlistTracks writes its own copy for alias t.
     */
    private val notBlocked = "NOT EXISTS (SELECT 1 FROM blocked_tracks b WHERE b.id=tracks.id)"
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tracks(id TEXT PRIMARY KEY, uri TEXT UNIQUE NOT NULL, root TEXT NOT NULL, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE extras(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE favorites(id TEXT PRIMARY KEY)")
        createLibrarySettings(db)
        createPlaylists(db)
        createBlocked(db)
        createLyricTiming(db)
        createCandidates(db)
    }
    /**
     * CHECK(id=1) allows at most one row, and that row holds the active root.
     */
    private fun createLibrarySettings(db: SQLiteDatabase) { db.execSQL("CREATE TABLE library_settings (id INTEGER PRIMARY KEY CHECK(id=1), root TEXT NOT NULL)") }
    /**
     * Each step only adds tables, so a version 3 database gets blocked_tracks, lyric_timing and
     * candidates in that order; any other version pair fails the check.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) {
        check(old in 1 until 6 && newVersion == 6)
        if (old < 2) createLibrarySettings(db)
        if (old < 3) createPlaylists(db)
        if (old < 4) createBlocked(db)
        if (old < 5) createLyricTiming(db)
        if (old < 6) createCandidates(db)
    }
    private fun createCandidates(db: SQLiteDatabase) { db.execSQL("CREATE TABLE candidates(id TEXT PRIMARY KEY, payload TEXT NOT NULL)") }
    private fun createLyricTiming(db: SQLiteDatabase) { db.execSQL("CREATE TABLE lyric_timing(track_id TEXT NOT NULL, lyrics_hash TEXT NOT NULL, offset_ms INTEGER NOT NULL, PRIMARY KEY(track_id,lyrics_hash))") }
    @Synchronized
    fun lyricTimings(): Map<String, Long> = readableDatabase.rawQuery("SELECT track_id,lyrics_hash,offset_ms FROM lyric_timing", null).use { c -> buildMap { while (c.moveToNext()) put(LyricTiming.key(c.getString(0), c.getString(1)), c.getLong(2)) } }
    @Synchronized
    fun saveLyricTiming(id: String, hash: String, offset: Long) {
        // The hash must be 64 lowercase hex characters, the length of a SHA-256 hex string, and
        // the offset must stay within plus or minus LyricTiming.LIMIT_MS.
        require(offset in -LyricTiming.LIMIT_MS..LyricTiming.LIMIT_MS && hash.matches(Regex("[0-9a-f]{64}")))
        val values = ContentValues().apply { put("track_id", id); put("lyrics_hash", hash); put("offset_ms", offset) }
        // Replacing on the (track_id, lyrics_hash) key overwrites an earlier offset for the same
        // lyrics instead of adding a second row.
        if (writableDatabase.insertWithOnConflict("lyric_timing", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) error("歌词校准未保存")
    }
    private fun createPlaylists(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE playlists(id TEXT PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE UNIQUE)")
        db.execSQL("CREATE TABLE playlist_tracks(playlist_id TEXT NOT NULL, track_id TEXT NOT NULL, added INTEGER NOT NULL, PRIMARY KEY(playlist_id,track_id))")
    }
    private fun createBlocked(db: SQLiteDatabase) { db.execSQL("CREATE TABLE blocked_tracks(id TEXT PRIMARY KEY)") }
    @Synchronized
    fun blockedIds(): Set<String> = readableDatabase.rawQuery("SELECT id FROM blocked_tracks", null).use { c ->
        buildSet { while (c.moveToNext()) add(c.getString(0)) }
    }
    @Synchronized
    fun blockedTracks(): List<Track> = readableDatabase.rawQuery(
        "SELECT payload FROM tracks WHERE NOT ($notBlocked)", null
    ).use { c -> buildList { while (c.moveToNext()) add(Track.from(JSONObject(c.getString(0)))) } }
    @Synchronized
    fun setBlocked(id: String, blocked: Boolean) {
        // Inactive and blocked tracks both pass this check, so a track from another root can still
        // be blocked or unblocked.
        require(track(id, true, true) != null) { "歌曲不在本地曲库中" }
        if (blocked) {
            val values = ContentValues().apply { put("id", id) }
            if (writableDatabase.insertWithOnConflict("blocked_tracks", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                // An ignored insert means the id may already be blocked; the check confirms that
                // instead of treating it as an error.
                check(id in blockedIds())
            }
        } else writableDatabase.delete("blocked_tracks", "id=?", arrayOf(id))
    }
    @Synchronized
    fun playlistContains(playlist: String, track: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM playlist_tracks WHERE playlist_id=? AND track_id=?", arrayOf(playlist, track)
    ).use { it.moveToFirst() }
    @Synchronized
    fun playlists(): List<Playlist> = readableDatabase.rawQuery(
        "SELECT p.id,p.name,COUNT(t.track_id) FROM playlists p LEFT JOIN playlist_tracks t ON t.playlist_id=p.id GROUP BY p.id ORDER BY p.rowid", null
    ).use { c -> buildList { while (c.moveToNext()) add(Playlist(c.getString(0), c.getString(1), c.getInt(2))) } }
    @Synchronized
    fun createPlaylist(name: String): String {
        val clean = name.trim()
        // Trimming happens first, so "  Mix  " is stored as "Mix", and whitespace-only names are
        // rejected.
        require(clean.isNotEmpty() && clean.length <= 40) { "歌单名称请填写 1–40 个字符" }
        val id = UUID.randomUUID().toString()
        val values = ContentValues().apply { put("id", id); put("name", clean) }
        // The name column is UNIQUE with NOCASE collation, so "Mix" and "mix" collide and the
        // ignored insert returns -1.
        if (writableDatabase.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            throw IllegalArgumentException("已存在同名歌单")
        }
        return id
    }
    @Synchronized
    fun addToPlaylist(playlist: String, track: String): Boolean {
        require(playlists().any { it.id == playlist }) { "歌单不存在" }
        require(track(track, true, true) != null) { "歌曲不在本地曲库中" }
        val values = ContentValues().apply { put("playlist_id", playlist); put("track_id", track); put("added", System.currentTimeMillis()) }
        // Returns false when the pair already exists, because the composite primary key makes the
        // insert ignored.
        return writableDatabase.insertWithOnConflict("playlist_tracks", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }
    @Synchronized
    fun syncFolderPlaylists(root: String, tracks: List<Track>) {
        require(root.isNotBlank())
        // Only available tracks with a folder are grouped, so a folder whose tracks are all
        // unavailable loses its playlist below.
        val source = tracks.filter { it.available && it.folderUri.isNotBlank() }
        val groups = LinkedHashMap<String, MutableList<Track>>()
        for (track in source) groups.getOrPut(normalizedFolderKey(track.folderUri)) { mutableListOf() }.add(track)
        // Groups sort by the first track's folder name ignoring case, and ties fall back to the
        // normalized key so the order stays stable.
        val ordered = groups.entries.sortedWith { a, b ->
            a.value.firstOrNull()?.folderName.orEmpty().compareTo(b.value.firstOrNull()?.folderName.orEmpty(), true)
                .let { if (it != 0) it else a.key.compareTo(b.key) }
        }
        val ids = ordered.map { folderPlaylistId(root, it.key) }.toSet()
        writableDatabase.beginTransaction()
        try {
            // Folder playlists of this root share this id prefix; stale ones are removed.
            val prefix = "folder:${digest(root)}:"
            writableDatabase.rawQuery("SELECT id FROM playlists WHERE id LIKE ?", arrayOf("$prefix%")).use { c ->
                while (c.moveToNext()) c.getString(0).takeIf { it !in ids }?.let { stale ->
                    deletePlaylistRows(writableDatabase, stale)
                }
            }
            // Names of playlists outside this root's prefix are reserved, including user playlists
            // and folder playlists of other roots, while this root's own old names may be reused.
            val used = writableDatabase.rawQuery("SELECT name FROM playlists WHERE id NOT LIKE ?", arrayOf("$prefix%")).use { c ->
                TreeSet<String>(String.CASE_INSENSITIVE_ORDER).apply { while (c.moveToNext()) add(c.getString(0)) }
            }
            for ((folder, files) in ordered) {
                val id = folderPlaylistId(root, folder)
                val base = files.firstOrNull()?.folderName?.trim().orEmpty().ifBlank { "音乐文件夹" }
                // For example, if a user playlist is already named "Rock", the folder becomes
                // "文件夹：Rock"; if that is taken too, it becomes "文件夹：Rock · 2", then "· 3".
                var name = if (base in used) "文件夹：$base" else base
                val numbered = name
                var n = 2
                while (name in used) name = "$numbered · ${n++}"
                used += name
                // The id is derived from root and folder, so a rescan replaces the same row and
                // keeps the playlist's identity while its name may change.
                writableDatabase.insertWithOnConflict("playlists", null, ContentValues().apply { put("id", id); put("name", name) }, SQLiteDatabase.CONFLICT_REPLACE)
                    .also { check(it != -1L) }
                // Membership is rebuilt from scratch on every sync, so tracks that left the folder
                // disappear from it.
                writableDatabase.delete("playlist_tracks", "playlist_id=?", arrayOf(id))
                files.sortedWith { a, b -> a.title.compareTo(b.title, true).let { r -> if (r != 0) r else a.id.compareTo(b.id) } }
                    .forEachIndexed { order, track ->
                        check(writableDatabase.insert("playlist_tracks", null, ContentValues().apply {
                            // The added column holds the sort position 0, 1, 2… rather than a
                            // timestamp, so playlistTracks' ORDER BY p.added follows title order.
                            put("playlist_id", id); put("track_id", track.id); put("added", order.toLong())
                        }) != -1L)
                    }
            }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }
    /**
     * Rows are deleted by hand because playlist_tracks has no foreign key to playlists.
     */
    private fun deletePlaylistRows(db: SQLiteDatabase, id: String) {
        db.delete("playlist_tracks", "playlist_id=?", arrayOf(id))
        db.delete("playlists", "id=?", arrayOf(id))
    }
    private fun normalizedFolderKey(folder: String): String {
        // Storage-access URIs are reduced to authority plus the part after the marker;
        // "/document/" is tested first, so ".../tree/primary:Music/document/primary:Music/Rock"
        // yields "primary:Music/Rock".
        val uri = runCatching { Uri.parse(folder) }.getOrNull() ?: return folder.trim()
        val authority = uri.authority.orEmpty()
        val path = uri.path.orEmpty()
        val marker = listOf("/document/", "/tree/").firstOrNull(path::contains)
        return if (authority.isNotBlank() && marker != null) {
            "document:$authority:" + Uri.decode(path.substringAfter(marker))
        } else folder.trim().replace('\\', '/')
    }
    private fun folderPlaylistId(root: String, folder: String): String = "folder:${digest(root)}:${digest(normalizedFolderKey(folder))}"
    /**
     * Keeps the first 24 hex characters, 96 bits, of the SHA-256, so an id reads "folder:" plus 24
     * hex characters, ":" and 24 more.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(24)
    @Synchronized
    fun playlistTracks(playlist: String): List<Track> = readableDatabase.rawQuery(
        "SELECT t.payload FROM playlist_tracks p JOIN tracks t ON t.id=p.track_id WHERE p.playlist_id=? AND NOT EXISTS (SELECT 1 FROM blocked_tracks b WHERE b.id=t.id) ORDER BY p.added,p.rowid",
        arrayOf(playlist)
    ).use { c -> buildList { while (c.moveToNext()) add(Track.from(JSONObject(c.getString(0)))) } }
    /**
     * When library_settings has no row, tracks from every root count as active.
     */
    private val activeFilter = "(NOT EXISTS (SELECT 1 FROM library_settings) OR root=(SELECT root FROM library_settings WHERE id=1))"
    @Synchronized fun activeRoot(): String? = readableDatabase.rawQuery("SELECT root FROM library_settings WHERE id=1", null).use { if (it.moveToFirst()) it.getString(0) else null }
    @Synchronized fun rootOfTrack(id: String): String? = readableDatabase.rawQuery("SELECT root FROM tracks WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) it.getString(0) else null }
    @Synchronized fun tracks(): List<Track> = readableDatabase.rawQuery("SELECT payload FROM tracks WHERE $activeFilter AND $notBlocked", null).use { c ->
        buildList { while (c.moveToNext()) add(Track.from(JSONObject(c.getString(0)))) }
    }
    @Synchronized fun activeTracksIncludingBlocked(): List<Track> = readableDatabase.rawQuery(
        "SELECT payload FROM tracks WHERE $activeFilter", null
    ).use { c -> buildList { while (c.moveToNext()) add(Track.from(JSONObject(c.getString(0)))) } }
    @Synchronized
    fun track(id: String, includeInactive: Boolean = false, includeBlocked: Boolean = false): Track? = readableDatabase.rawQuery(
        "SELECT payload FROM tracks WHERE id=?" + (if (includeInactive) "" else " AND $activeFilter") + (if (includeBlocked) "" else " AND $notBlocked"), arrayOf(id)
    ).use { if (it.moveToFirst()) Track.from(JSONObject(it.getString(0))) else null }
    @Synchronized
    fun replaceRoot(root: String, tracks: List<Track>, activate: Boolean = false) {
        writableDatabase.beginTransaction()
        try {
            val old = writableDatabase.rawQuery("SELECT payload FROM tracks WHERE root=?", arrayOf(root)).use { c ->
                buildList { while (c.moveToNext()) add(Track.from(JSONObject(c.getString(0)))) }
            }
            // Ids absent from nextIds are the old tracks that the new scan no longer reports.
            val nextIds = tracks.mapTo(HashSet()) { it.id }
            // Tracks missing from the new scan are kept but marked unavailable.
            (old.filter { it.id !in nextIds }.map { missing -> missing.copy(available = false) } + tracks).forEach { item ->
                val cv = ContentValues().apply {
                    put("id", item.id); put("uri", item.uri); put("root", root); put("payload", item.json().toString())
                }
                // REPLACE also removes any other row whose UNIQUE uri matches, so a file that
                // changed id keeps only its new row.
                check(writableDatabase.insertWithOnConflict("tracks", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
            }
            // Activation is written in the same transaction, so the active root never points at a
            // half-written track set.
            if (activate) writableDatabase.execSQL("INSERT OR REPLACE INTO library_settings(id,root) VALUES(1,?)", arrayOf(root))
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }
    @Synchronized
    fun extra(id: String): Extra? = readableDatabase.rawQuery("SELECT payload FROM extras WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) Extra.from(JSONObject(it.getString(0))) else null }
    @Synchronized fun extras(): Map<String, Extra> = readableDatabase.rawQuery("SELECT id,payload FROM extras", null).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), Extra.from(JSONObject(c.getString(1)))) } }
    @Synchronized
    fun saveExtra(id: String, extra: Extra) {
        val cv = ContentValues().apply { put("id", id); put("payload", extra.json().toString()) }
        // A second save for the same id overwrites the earlier payload.
        writableDatabase.insertWithOnConflict("extras", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
    @Synchronized
    fun clearDownloadedExtras() {
        // Only downloaded data is removed; favorites, blocks, playlists and lyric timings stay.
        writableDatabase.delete("extras", null, null); writableDatabase.delete("candidates", null, null)
    }
    @Synchronized
    fun setCandidates(id: String, array: JSONArray) {
        val cv = ContentValues().apply { put("id", id); put("payload", array.toString()) }
        writableDatabase.insertWithOnConflict("candidates", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
    @Synchronized fun candidates(id: String): JSONArray =
        readableDatabase.rawQuery("SELECT payload FROM candidates WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) JSONArray(it.getString(0)) else JSONArray() }
    @Synchronized fun favorites(): Set<String> =
        readableDatabase.rawQuery("SELECT id FROM favorites", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
    @Synchronized fun toggleFavorite(id: String) {
        // The lookup and the write run under the same lock, so two toggles on this instance cannot
        // both insert.
        if (id in favorites()) writableDatabase.delete("favorites", "id=?", arrayOf(id))
        else writableDatabase.insert("favorites", null, ContentValues().apply { put("id", id) })
    }
}
