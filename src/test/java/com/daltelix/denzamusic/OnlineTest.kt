/*
 * Drives MusicApp's online metadata and lyrics fetches end to end under Robolectric, with
 * StandInServer answering the requests. Each test makes one track the only track of the active
 * root, reloads the app and starts a fetch. It then polls until a status shows or the time runs
 * out. setUp first waits on an empty task on app.io, and tearDown closes the lyrics worker.
 */
package com.daltelix.denzamusic

import android.os.Looper
import com.daltelix.denzamusic.host.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Online metadata and lyrics through the app, answered by the stand-in server's songs. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    /**
     * This is a getter, so each use reads the current application. The cast needs the test
     * application to be MusicApp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MusicApp

    @Before fun setUp() {
        StandInServer.start()
        // The start's own library fill runs before the test's track is added.
        app.io.submit {}.get()
    }

    @After fun tearDown() = app.online.lyrics.close()

    @Test fun savesArtistAlbumCoverAndInfoOfAKnownSong() {
        // Title from the file name only: no artist, album or cover.
        val track = add(Track(Track.key("h"), "file:///music/h.flac", "Harbour Lights.flac", "Harbour Lights", durationMs = 200_500))
        app.online.ensure(track, force = true)
        // The track's extras must reach status "ready" within 15 s. On timeout, poll gives null
        // and the !! fails the test.
        val extra = poll(15_000) { app.extras[track.id]?.takeIf { it.status == "ready" } }!!
        assertEquals("Mira Vale", extra.artist)
        assertEquals("Night Ferry", extra.album)
        // A cover file must exist for the track and hold some bytes.
        assertTrue(app.cover(track)!!.length() > 0)
        assertTrue(extra.info.startsWith("Mira Vale"))
    }

    @Test fun savesSyncedLyricsFromLrclib() {
        val track = add(copperRain())
        app.online.lyrics.enqueue(track, force = true)
        val extra = poll(15_000) { app.extras[track.id]?.takeIf { it.lyricsStatus == "found" } }!!
        assertEquals("LRCLIB", extra.lyricsSource)
        // The saved text must parse as lyrics with timestamps.
        assertTrue(LrcParser.parse(extra.lyrics).synced)
    }

    @Test fun fetchesNothingWithTheNetworkOff() {
        // The network is turned off before the track is added, so no fetch can start.
        app.online.setEnabled(false)
        val track = add(copperRain())
        app.online.ensure(track, force = true)
        // The check reads the store rather than app.extras. It passes only if nothing was saved
        // within 3 s.
        assertNull(poll(3_000) { app.store.extra(track.id) })
    }

    private fun copperRain() = Track(
        Track.key("c"), "file:///music/c.flac", "c.flac", "Copper Rain", "The Lanterns",
        taggedTitle = true, taggedArtist = true, durationMs = 238_000
    )

    private fun add(track: Track): Track {
        // The root is replaced and activated, then reload makes the app pick up the new track.
        app.store.replaceRoot("content://music", listOf(track), activate = true)
        app.reload()
        return track
    }

    /** The first non-null value within [ms], idling the main looper between tries. */
    private fun <T> poll(ms: Long, value: () -> T?): T? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Results posted to the main looper only land while it runs, so it is idled before
            // each check.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
}
