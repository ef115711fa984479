/*
 * Exercises PlaybackService through real media3 controllers under Robolectric. setUp copies four
 * audio resources into app storage and registers them as the active root's tracks through document
 * URIs. It then binds the service with ServiceHost and connects a MediaController. Checks read the
 * service's player, service.exo, directly, while the helpers idle the main looper in small steps,
 * because media3 callbacks and futures complete only when that looper runs. The tests cover
 * playing each format, resuming after boot, browsing, restoring the queue in a new service, block
 * and undo commands, and a block from another package.
 */
package com.daltelix.denzamusic

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.daltelix.denzamusic.host.FlacCodec
import com.daltelix.denzamusic.host.ServiceHost
import com.daltelix.denzamusic.host.Storage
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MusicApp
    /**
     * Tests that release and rebuild the service reassign this field.
     */
    private lateinit var service: PlaybackService
    private lateinit var controller: MediaController
    private lateinit var ids: List<String>

    @Before fun setUp() {
        // Installed before the service and its player exist. playsEachFormatInTurn later expects
        // this codec's decoder name.
        FlacCodec.install()
        // Keeps online fetches out of the playback tests.
        app.online.setEnabled(false)
        val folder = File(app.filesDir, "Music").apply { mkdirs() }
        val files = listOf("tagged.flac" to "FLAC", "Title - Artist.wav" to "WAV", "plain.aiff" to "AIFF", "alac.m4a" to "ALAC")
        // Gives the tree URI for the folder, under which the document URIs are built.
        val tree = Storage.install(folder)
        val tracks = files.map { (name, codec) ->
            javaClass.getResourceAsStream("/audio/$name")!!.use { File(folder, name).writeBytes(it.readBytes()) }
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music/$name").toString()
            // The title is the file name before its first dot, for example "tagged". The id comes
            // from the URI.
            Track(Track.key(uri), uri, name, name.substringBefore('.'), codec = codec)
        }
        app.store.replaceRoot(tree.toString(), tracks, activate = true); app.reload()
        // The ids keep the file order: FLAC, WAV, AIFF, ALAC.
        ids = tracks.map { it.id }
        service = ServiceHost.bind(app)
        // await idles the looper until the controller has connected.
        controller = MediaController.Builder(app, token()).buildAsync().await()
    }

    @After fun tearDown() {
        // Idling after the releases lets their callbacks run before the next test.
        controller.release(); ServiceHost.release(service); idle()
    }

    private fun token() = SessionToken(app, ComponentName(app, PlaybackService::class.java))
    /**
     * Each step moves the looper clock by 10 ms and sleeps 2 ms of real time, so the player's own
     * threads can progress.
     */
    private fun idle(ms: Long = 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(2) }
    /**
     * 1500 tries give the looper at least 15 s of clock time before the test fails with the label.
     */
    private fun waitFor(what: String, done: () -> Boolean) { repeat(1500) { if (done()) return; idle() }; fail("timed out: $what") }
    /**
     * get is called only once the future is done. Calling it earlier would block the thread whose
     * looper has to run to complete the future.
     */
    private fun <T> ListenableFuture<T>.await(): T { waitFor("future") { isDone }; return get() }
    private fun queue(p: Player) = (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId }
    /**
     * The items carry only a media id, so playback depends on the service turning ids into
     * playable items.
     */
    private fun load(from: Int, position: Long) =
        controller.setMediaItems(ids.map { MediaItem.Builder().setMediaId(it).build() }, from, position)
    private fun play(from: Int = 0) {
        load(from, 0); controller.prepare(); controller.play()
        // The wait reads the player itself, because controller state arrives only through the
        // looper.
        waitFor("playing") { service.exo.isPlaying }
    }
    private fun command(action: String, vararg args: Pair<String, String?>) = controller.sendCustomCommand(
        SessionCommand(action, Bundle.EMPTY), Bundle().apply { args.forEach { putString(it.first, it.second) } }
    ).await()

    /** FLAC (platform codec), WAV, AIFF (served as WAV) and ALAC (AlacRenderer) each play with the position moving. */
    @Test fun playsEachFormatInTurn() {
        val decoders = mutableListOf<String>()
        service.exo.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioDecoderInitialized(time: AnalyticsListener.EventTime, name: String, initializedMs: Long, durationMs: Long) { decoders += name }
        })
        play()
        for (index in ids.indices) {
            // For each item in turn, wait until it is current and playing. Then wait until its
            // position has moved 100 ms past the start, or until playback has left the item. The
            // assertion after that fails if the player left the item before it had moved 100 ms.
            waitFor("item $index playing") { service.exo.currentMediaItemIndex == index && service.exo.isPlaying }
            val start = service.exo.currentPosition
            waitFor("item $index moving") { service.exo.currentMediaItemIndex != index || service.exo.currentPosition > start + 100 }
            assertEquals(index, service.exo.currentMediaItemIndex)
        }
        waitFor("queue ended") { service.exo.playbackState == Player.STATE_ENDED }
        // Exactly two decoders start, FLAC then ALAC, so the WAV and AIFF items play without
        // starting any audio decoder.
        assertEquals(listOf("c2.standin.flac.decoder", "DenzaMusic-ALAC-BSD"), decoders)
    }

    /** Job 13: after boot the receiver starts the service, which plays the saved queue; with auto-resume off nothing starts. */
    @Test fun bootResumesTheSavedQueueOnlyWithAutoResume() {
        play(from = 1)
        val current = service.exo.currentMediaItemIndex
        // Releasing both ends the session. The next service has to rebuild the queue from what was
        // saved.
        controller.release(); ServiceHost.release(service)
        boot()
        // The boot broadcast must start the service with the RESUME action.
        assertEquals("com.daltelix.denzamusic.RESUME", shadowOf(app).peekNextStartedService()?.action)
        // startNext builds the service from that pending start.
        service = ServiceHost.startNext(app)!!
        // Checked before playing on: the saved position may lie close to the item's end.
        assertEquals(ids, queue(service.exo)); assertEquals(current, service.exo.currentMediaItemIndex)
        waitFor("resumed") { service.exo.isPlaying }
        ServiceHost.release(service)
        // commit writes the preference at once, before the next boot.
        app.prefs.edit().putBoolean("auto_resume", false).commit()
        boot()
        assertNull(shadowOf(app).peekNextStartedService())
    }

    /** Only the receiver's requests count: media3 also starts the service itself while it plays. */
    private fun boot() { shadowOf(app).clearStartedServices(); app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle() }

    /** Job 14: another controller browses the library root, a page of its children and an item. */
    @Test fun browserGetsRootPagesAndItems() {
        val browser = MediaBrowser.Builder(app, token()).buildAsync().await()
        try {
            assertEquals("root", browser.getLibraryRoot(null).await().value!!.mediaId)
            // Four tracks in pages of three: page 0 must hold three, and the two pages together
            // must hold every id.
            val pages = (0..1).map { page -> browser.getChildren("root", page, 3, null).await().value!!.map { it.mediaId } }
            assertEquals(3, pages[0].size); assertEquals(ids.toSet(), (pages[0] + pages[1]).toSet())
            assertEquals("tagged", browser.getItem(ids[0]).await().value!!.mediaMetadata.title.toString())
            // An unknown id gives a BAD_VALUE result rather than an exception.
            assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("unknown").await().resultCode)
        } finally { browser.release() }
    }

    @Test fun aNewServiceRestoresTheQueueAndPosition() {
        // Only loads the queue at item 2, 300 ms in, without prepare or play.
        load(2, 300)
        waitFor("queued") { service.exo.currentMediaItemIndex == 2 }
        controller.release(); ServiceHost.release(service)
        service = ServiceHost.bind(app)
        assertEquals(ids, queue(service.exo)); assertEquals(2, service.exo.currentMediaItemIndex)
        // The exact position comes back, and playWhenReady stays false, so restoring does not
        // start playback.
        assertEquals(300L, service.exo.currentPosition); assertFalse(service.exo.playWhenReady)
    }

    /** Job 7: blocking the playing track moves on to the next; UNDO works only within the window. */
    @Test fun blockMovesOnAndUndoExpires() {
        play()
        // The result's extras carry the token that UNDO needs.
        val blocked = command(BlockCommands.BLOCK, "id" to ids[0])
        assertEquals(SessionResult.RESULT_SUCCESS, blocked.resultCode)
        // The blocked item leaves the queue, the next item becomes current, and playback goes on.
        assertEquals(ids.drop(1), queue(service.exo)); assertEquals(ids[1], service.exo.currentMediaItem?.mediaId)
        assertTrue(service.exo.playWhenReady)
        assertEquals(SessionResult.RESULT_SUCCESS, command(BlockCommands.UNDO, "token" to blocked.extras.getString("token")).resultCode)
        assertEquals(ids, queue(service.exo))
        val again = command(BlockCommands.BLOCK, "id" to ids[0])
        // Moves the looper clock past the undo window, so the token is stale when it is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlockCommands.WINDOW_MS + 1))
        val late = command(BlockCommands.UNDO, "token" to again.extras.getString("token"))
        // A late UNDO gives INVALID_STATE and the track stays blocked.
        assertEquals(SessionResult.RESULT_ERROR_INVALID_STATE, late.resultCode)
        assertEquals(ids.drop(1), queue(service.exo))
    }

    @Test fun blockFromAnotherPackageIsRefused() {
        val other = MediaSession.ControllerInfo.createTestOnlyControllerInfo("com.example.car", 0, 10_999, 0, 0, true, Bundle.EMPTY)
        // The session is still handed to a controller from another package, so the refusal has to
        // come from the command callback.
        val session = service.onGetSession(other)
        // Every controller a test can connect carries this app's package, so the session's
        // callback (internal to media3) is called directly.
        val impl = MediaSession::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }.invoke(session)!!
        val callback = impl.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(impl) as MediaSession.Callback
        val args = Bundle().apply { putString("id", ids[0]) }
        val result = callback.onCustomCommand(session, other, SessionCommand(BlockCommands.BLOCK, Bundle.EMPTY), args).get()
        assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED, result.resultCode)
        // Nothing was blocked, so the refusal happens before the store is touched.
        assertTrue(app.store.blockedIds().isEmpty())
    }
}
