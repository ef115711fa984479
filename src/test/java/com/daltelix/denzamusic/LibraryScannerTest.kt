/*
 * Runs the real scanner under Robolectric over a temporary folder exposed as a document tree, then
 * checks the tracks, folder playlists, status text and persisted URI grants it leaves behind.
 * scanned() copies the test files, grants a stale tree and the picked tree, and selects the picked
 * one. settle() first waits for an empty task on the io executor and then drains the main looper,
 * so background scan work is finished before its main-thread callbacks run.
 */
package com.daltelix.denzamusic

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import com.daltelix.denzamusic.host.Storage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScannerTest {
    @get:Rule val temp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication() as MusicApp
    private lateinit var folder: File
    private lateinit var tree: Uri

    /** Part of the shared audio folder, with plain.aiff in a subfolder, picked and scanned. */
    private fun scanned(): Map<String, Track> {
        folder = temp.newFolder("Music")
        // The "sub/" prefix is stripped only for the resource lookup, while mkdirs creates the
        // subfolder, so plain.aiff lands one level below Music.
        for (name in listOf("tagged.flac", "Title - Artist.wav", "Title - Artist.lrc", "alac.m4a", "notes.txt", "sub/plain.aiff")) {
            File(folder, name).apply { parentFile.mkdirs() }.writeBytes(javaClass.getResource("/audio/" + name.removePrefix("sub/"))!!.readBytes())
        }
        tree = Storage.install(folder)
        // A grant on a tree that is never selected; the scan is expected to release it, leaving
        // only the picked tree (checked in the first test).
        val old = DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, "primary:Old")
        app.contentResolver.takePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app.scanner.select(tree)
        settle()
        return app.store.tracks().associateBy { it.fileName }
    }

    private fun settle() { app.io.submit {}.get(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Document ids are "primary:Music" plus the relative path, so doc("") is the root folder
     * itself.
     */
    private fun doc(path: String) = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music$path").toString()

    @Test fun selectScansTagsNamesFoldersCoversAndLyrics() {
        val tracks = scanned()
        // notes.txt and the .lrc file yield no tracks, which leaves four.
        assertEquals(setOf("tagged.flac", "Title - Artist.wav", "plain.aiff", "alac.m4a"), tracks.keys)
        val flac = tracks.getValue("tagged.flac")
        // Both tagged flags are true because title and artist come from the FLAC's own tags.
        assertEquals(listOf("Tagged Song", "Tag Artist", "Tag Album", true, true, "FLAC", 8000, 16, 1, 500L),
            listOf(flac.title, flac.artist, flac.album, flac.taggedTitle, flac.taggedArtist, flac.codec, flac.sampleRate, flac.bitDepth, flac.channels, flac.durationMs))
        assertTrue(File(app.localArt, flac.localCover).isFile)
        val wav = tracks.getValue("Title - Artist.wav")
        // Without tags, "Title - Artist" is split at the dash into title and artist, and both
        // flags stay false. The same-stem .lrc file becomes localLyrics, and having no cover gives
        // an empty localCover.
        assertEquals(listOf("Title", "Artist", "", false, false, "WAV", 11025, 16, 2, 500L),
            listOf(wav.title, wav.artist, wav.album, wav.taggedTitle, wav.taggedArtist, wav.codec, wav.sampleRate, wav.bitDepth, wav.channels, wav.durationMs))
        assertEquals(File(folder, "Title - Artist.lrc").readText(), wav.localLyrics)
        assertEquals("", wav.localCover)
        val aiff = tracks.getValue("plain.aiff")
        // With no separator in "plain", the whole stem becomes the title and the artist stays
        // empty. Folder uri and name point at "sub", not the picked root.
        assertEquals(listOf("plain", "", "AIFF", 8000, 16, 1, 500L, doc("/sub"), "sub"),
            listOf(aiff.title, aiff.artist, aiff.codec, aiff.sampleRate, aiff.bitDepth, aiff.channels, aiff.durationMs, aiff.folderUri, aiff.folderName))
        val alac = tracks.getValue("alac.m4a")
        assertEquals(listOf("alac", "ALAC", 11025, 16, 2, 500L), listOf(alac.title, alac.codec, alac.sampleRate, alac.bitDepth, alac.channels, alac.durationMs))
        for (t in listOf(flac, wav, alac)) {
            val file = File(folder, t.fileName)
            // The id is Track.key of the document uri, and size and modified come straight from
            // the file on disk.
            assertEquals(listOf(doc("/${t.fileName}"), Track.key(t.uri), doc(""), "Music", file.length(), file.lastModified()),
                listOf(t.uri, t.id, t.folderUri, t.folderName, t.size, t.modified))
        }
        // One playlist per folder, counted by tracks: 3 directly in Music and 1 in sub.
        assertEquals(setOf("Music" to 3, "sub" to 1), app.store.playlists().map { it.name to it.count }.toSet())
        assertEquals("已收录 4 首无损歌曲", app.scanStatus)
        assertEquals(tree.toString(), app.activeRoot)
        // The old folder's grant is released; the picked one is kept.
        assertEquals(listOf(tree), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertFalse(app.scanner.isScanning)
        assertEquals(null, app.scanner.stagedSelection)
    }

    /**
     * After a file is deleted and the folder rescanned, its track stays in the store but is marked
     * unavailable. The status count falls to 3 while the store still holds 4 tracks.
     */
    @Test fun rescanKeepsVanishedTracksUnavailable() {
        scanned()
        File(folder, "tagged.flac").delete()
        app.scanner.rescan()
        settle()
        val tracks = app.store.tracks().associateBy { it.fileName }
        assertEquals(4, tracks.size)
        assertFalse(tracks.getValue("tagged.flac").available)
        assertTrue(tracks.getValue("alac.m4a").available)
        assertEquals("已收录 3 首无损歌曲", app.scanStatus)
    }
}
