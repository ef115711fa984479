/*
 * Runs MusicStore on a real SQLite database under Robolectric. JUnit builds a new test instance,
 * and so a new store, for each test. The tests cover the rules for playlist names, folder
 * playlists built from each track's folder URI, hiding inactive roots and blocked tracks, and
 * upgrading a version-1 database. The track helper derives each id from Track.key of the name, so
 * equal names give equal ids.
 */
package com.daltelix.denzamusic

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicStoreTest {
    private val store = MusicStore(RuntimeEnvironment.getApplication())

    /**
     * The folder URI and folder name default to blank for tests that do not use folders.
     */
    private fun track(name: String, folder: String = "", folderName: String = "") =
        Track(Track.key(name), "content://x/$name", "$name.flac", name, folderUri = folder, folderName = folderName)

    @Test fun createPlaylistTrimsAndRefusesBadLengthsAndTakenNames() {
        val id = store.createPlaylist("  Road Trip ")
        // The blank name, the 41-character name and "road trip" are all refused. The last differs
        // from the trimmed "Road Trip" only in case, so taken names are compared ignoring case.
        for (bad in listOf(" ", "x".repeat(41), "road trip")) assertThrows(IllegalArgumentException::class.java) { store.createPlaylist(bad) }
        // 40 characters is the longest name accepted.
        store.createPlaylist("x".repeat(40))
        assertEquals(listOf("Road Trip", "x".repeat(40)), store.playlists().map { it.name })
        assertEquals(id, store.playlists()[0].id)
    }

    @Test fun folderPlaylistsTakeAPrefixThenACounterWhenTheNameIsTaken() {
        store.createPlaylist("rock"); store.createPlaylist("文件夹：Rock")
        // Two tracks sit in different folders that are both named Rock (trees B%2FRock and
        // A%2FRock). The third sits in a folder named Jazz.
        val tracks = listOf(track("a", "content://x/tree/B%2FRock", "Rock"), track("b", "content://x/tree/A%2FRock", "Rock"), track("c", "content://x/tree/C", "Jazz"))
        store.replaceRoot("root", tracks)
        // A second sync gives the same names: this root's own names are not reserved.
        repeat(2) { store.syncFolderPlaylists("root", tracks) }
        // Jazz is free and keeps its plain name. "Rock" clashes with "rock" ignoring case, so it
        // takes the prefix. The prefixed name clashes with a user playlist, so counters start at
        // 2.
        assertEquals(listOf("rock", "文件夹：Rock", "Jazz", "文件夹：Rock · 2", "文件夹：Rock · 3"), store.playlists().map { it.name })
        // "· 2" holds track b from A%2FRock, not track a, which comes first in the list. The
        // counters therefore do not follow the order of the track list.
        assertEquals(listOf(tracks[1]), store.playlistTracks(store.playlists()[3].id))
    }

    @Test fun listsHideOtherRootsAndBlockedTracks() {
        val (a, b, c) = listOf("a", "b", "c").map { track(it) }
        store.replaceRoot("old", listOf(a), activate = true)
        // Activating "new" makes "old" inactive, so track a leaves tracks() even before it is
        // blocked.
        store.replaceRoot("new", listOf(b, c), activate = true)
        store.setBlocked(c.id, true); store.setBlocked(a.id, true)
        assertEquals(listOf(b), store.tracks())
        // The blocked list still shows a blocked track from an inactive root.
        assertEquals(setOf(a, c), store.blockedTracks().toSet())
        // For a blocked track in an inactive root, asking for blocked tracks alone gives null.
        // Setting the third argument to true as well finds it.
        assertNull(store.track(a.id, includeBlocked = true)); assertEquals(a, store.track(a.id, true, true))
        assertNull(store.track(c.id)); assertEquals(c, store.track(c.id, includeBlocked = true))
        store.setBlocked(c.id, false)
        assertEquals(setOf(b, c), store.tracks().toSet())
    }

    @Test fun blockingAnUnknownTrackIsRefused() {
        // Blocking an id the store does not hold throws instead of being ignored.
        assertThrows(IllegalArgumentException::class.java) { store.setBlocked("missing", true) }
    }

    @Test fun aVersionOneLibraryUpgradesToHoldCandidates() {
        // Builds library.db by hand at version 1 with no place for candidates, before the store
        // first opens it. setCandidates then only works if opening the database upgrades it.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("library.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tracks(id TEXT PRIMARY KEY, uri TEXT UNIQUE NOT NULL, root TEXT NOT NULL, payload TEXT NOT NULL)")
            db.execSQL("CREATE TABLE extras(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
            db.execSQL("CREATE TABLE favorites(id TEXT PRIMARY KEY)")
            db.version = 1
        }
        store.setCandidates("a", JSONArray("[{\"title\":\"x\"}]"))
        assertEquals(1, store.candidates("a").length())
        store.clearDownloadedExtras()
        // Clearing downloaded extras also clears the candidates, and a cleared id reads back as an
        // empty array.
        assertEquals(0, store.candidates("a").length())
    }
}
