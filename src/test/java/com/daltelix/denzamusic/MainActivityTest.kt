/*
 * Drives MainActivity under Robolectric at a landscape tablet size, with FLAC decoding installed
 * and the real PlaybackService bound through ServiceHost. Views are found by content description
 * or text and clicked, then waitFor polls until a condition holds, because scanning and playback
 * finish off the main thread. Assertions read the player's queue, the store and the app's state
 * directly, not only what the screen shows.
 */
package com.daltelix.denzamusic

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.daltelix.denzamusic.host.FlacCodec
import com.daltelix.denzamusic.host.ServiceHost
import com.daltelix.denzamusic.host.Storage
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The activity's jobs, driven through its own views, with the real service behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MainActivityTest {
    @get:Rule val temp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as MusicApp
    private lateinit var service: PlaybackService
    private lateinit var screen: ActivityController<MainActivity>
    private val exo get() = service.exo

    @Before fun open() {
        FlacCodec.install()
        service = ServiceHost.bind(app)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() returns before the activity has connected to the service, so the test waits for
        // the controller.
        waitFor { screen.get().controller != null }
    }

    @After fun close() {
        // The activity is torn down before the service is released, and the final idle runs the
        // callbacks they post.
        screen.pause().stop().destroy()
        ServiceHost.release(service)
        idle()
    }

    private fun idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(2) }
    private fun waitFor(done: () -> Boolean) {
        // Each round waits for an empty io task, advances the main looper by 10 ms and sleeps 2
        // ms. Over 1500 rounds that is 15 s of looper time and at least 3 s of real time, and a
        // failure message lists every visible text.
        repeat(1500) { app.io.submit {}.get(); idle(); if (done()) return }
        fail("timed out: ${texts()}")
    }
    /**
     * Depth-first walk of the view tree that includes the root, so the first match is the topmost
     * one in layout order.
     */
    private fun views(view: View = screen.get().window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Matches either contentDescription or text, so icon buttons and text labels share one lookup.
     */
    private fun find(name: String) = views().firstOrNull { it.contentDescription == name || (it as? TextView)?.text?.toString() == name }
        ?: throw AssertionError("no view $name in ${texts()}")
    private fun click(name: String) { find(name).performClick(); idle() }
    private fun list() = views().filterIsInstance<ListView>().first()
    /**
     * Returns an empty list while no list view is shown, so it can be polled before a scan ends.
     */
    private fun songs() = views().filterIsInstance<ListView>().firstOrNull()?.adapter
        ?.let { a -> (0 until a.count).map { a.getItem(it) as Track } }.orEmpty()
    /**
     * The player's queue as media ids, comparable with Track.id.
     */
    private fun queue() = (0 until exo.mediaItemCount).map { exo.getMediaItemAt(it).mediaId }

    /** Picks a folder of the four test tracks (and a .lrc) through the folder picker. */
    private fun pick(): List<Track> {
        val folder = temp.newFolder("Music")
        for (name in listOf("tagged.flac", "Title - Artist.wav", "Title - Artist.lrc", "plain.aiff", "alac.m4a")) {
            File(folder, name).writeBytes(javaClass.getResource("/audio/$name")!!.readBytes())
        }
        click("选择音乐文件夹")
        val picker = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The picker is never launched; the captured intent is answered with Storage's tree URI
        // for the temp folder.
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Storage.install(folder)))
        // Five files are written, but the .lrc file is not a track, so four songs are expected.
        waitFor { songs().size == 4 }
        return songs()
    }

    private fun play(index: Int) {
        // Clicking a freshly built row, rather than the list item, needs the row view itself to
        // handle the tap.
        list().let { it.adapter.getView(index, null, it).performClick() }
        waitFor { exo.isPlaying && exo.currentMediaItemIndex == index }
    }

    @Test fun startPicksFolderListsSortedSongsAndPlaysTheTappedOne() {
        assertTrue("请选择内部存储中的音乐文件夹" in texts())
        val songs = pick()
        // "alac" sorting before "Tagged Song" shows the order ignores case; plain ASCII order
        // would put capitals first.
        assertEquals(listOf("alac", "plain", "Tagged Song", "Title"), songs.map { it.title })
        assertTrue("已收录 4 首无损歌曲" in texts())
        play(2)
        // Tapping one row queues the whole list in shown order, not just the tapped song.
        assertEquals(songs.map { it.id }, queue())
        assertTrue("Tagged Song" in texts())
    }

    @Test fun controlsMoveToNextAndCyclePlayMode() {
        pick(); play(0)
        click("下一首")
        waitFor { exo.currentMediaItemIndex == 1 }
        // The button label names the current mode, and each click moves to the next mode:
        // sequential, then shuffle, then repeat-one.
        click("顺序播放")
        waitFor { exo.shuffleModeEnabled }
        click("随机播放")
        waitFor { !exo.shuffleModeEnabled && exo.repeatMode == androidx.media3.common.Player.REPEAT_MODE_ONE }
        assertTrue(find("单曲循环").isShown)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun nowPlayingBackdropStaysOpaqueOnEveryFrame() {
        pick(); play(0)
        waitFor { views().any { it.background is PlaybackBackdrop && it.width > 0 } }
        val page = views().first { it.background is PlaybackBackdrop }
        // The backdrop is opaque: each frame of the page covers its corner whole.
        val alphas = List(2) { Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }.getPixel(2, 2) ushr 24 }
        assertEquals(listOf(0xff, 0xff), alphas)
    }

    @Test fun lyricOffsetChangesShowTheirLabel() {
        // Index 3 is "Title", the WAV that has a .lrc beside it.
        val track = pick()[3]
        play(3)
        click("歌词延后 0.5 秒")
        waitFor { "延后 0.5 秒" in texts() }
        // One "later" click stores +500 ms for this track.
        assertEquals(500L, app.lyricOffset(track))
        click("歌词同步重置")
        waitFor { "默认同步 · 0.0 秒" in texts() }
    }

    @Test fun favouriteOnAndOffAndListed() {
        val id = pick()[0].id
        play(0)
        click("收藏这首歌")
        waitFor { id in app.store.favorites() && find("取消收藏").isShown }
        click("取消收藏")
        waitFor { id !in app.store.favorites() }
        click("收藏这首歌")
        waitFor { id in app.store.favorites() }
        click("收藏")
        waitFor { songs().map { it.id } == listOf(id) }
    }

    @Test fun blockUndoAndRestore() {
        pick(); play(1)
        val original = queue()
        val blocked = original[1]
        click("屏蔽这首歌")
        waitFor { blocked !in queue() && app.tracks.none { it.id == blocked } }
        // Blocking the playing track removes it from the queue and library and moves playback to
        // the next item.
        assertEquals(original[2], exo.currentMediaItem?.mediaId)
        click("撤销屏蔽")
        waitFor { queue() == original && app.tracks.any { it.id == blocked } }
        // The glyph blocks what plays now: the track after the restored one.
        click("屏蔽这首歌")
        waitFor { original[2] !in queue() }
        click("已屏蔽")
        waitFor { views().any { it.contentDescription == "恢复Tagged Song" } }
        click("恢复Tagged Song")
        waitFor { app.store.blockedIds().isEmpty() && app.tracks.any { it.id == original[2] } }
    }

    @Test fun createPlaylistAndAddTheTrack() {
        val track = pick()[0]
        click("歌单")
        waitFor { views().any { it.contentDescription == "Music" } }
        click("新建歌单")
        click("确定")
        // An empty name is refused with the 1–40 length message, and no playlist is created.
        waitFor { "歌单名称请填写 1–40 个字符" in texts() }
        (find("歌单名称") as EditText).setText("夜路")
        click("确定")
        waitFor { app.store.playlists().any { it.name == "夜路" } }
        click("歌曲"); play(0)
        click("加入歌单")
        waitFor { views().any { it.contentDescription == "加入夜路" } }
        click("加入夜路")
        val playlist = app.store.playlists().first { it.name == "夜路" }
        waitFor { app.store.playlistTracks(playlist.id).map { it.id } == listOf(track.id) && "已加入「夜路」" in texts() }
    }

    @Test fun detailsShowFieldsAndAStoredCandidateChangesTheTitle() {
        pick()
        val wav = songs().first { it.title == "Title" }
        app.store.saveExtra(wav.id, Extra(lyrics = "[00:01.00]词", info = "歌手简介"))
        app.store.setCandidates(wav.id, JSONArray().put(JSONObject().put("title", "新标题").put("artist", "新歌手").put("album", "新专辑").put("source", "MusicBrainz")))
        click("Title的资料")
        waitFor { "标题：Title" in texts() }
        // 500 ms shows as 00:00 through clockTime, and 11025 / 1000.0 gives the "11.025kHz" part
        // of quality().
        assertTrue(texts().containsAll(listOf("歌手：Artist", "音质：WAV · 16bit · 11.025kHz", "时长：00:00", "文件：Title - Artist.wav", "文件夹：Music")))
        click("选用新标题 · 新歌手 · 新专辑 · MusicBrainz")
        // The WAV title is untagged, so the chosen candidate's extra title is shown and the
        // details button takes the new name.
        waitFor { app.extras[wav.id]?.title == "新标题" && views().any { it.contentDescription == "新标题的资料" } }
        // Choosing a candidate keeps the extra's stored lyrics and info.
        assertEquals(listOf("[00:01.00]词", "歌手简介"), app.extras[wav.id]!!.let { listOf(it.lyrics, it.info) })
    }

    @Test fun settingsTurnOnlineAndAutoResumeOff() {
        click("设置")
        click("联网补全资料与歌词")
        // Each toggle takes effect within the click's own idle, so no waitFor is needed.
        assertFalse(app.online.gate.enabled)
        assertFalse(app.prefs.getBoolean("online", true))
        click("开机或更新后自动续播")
        assertFalse(app.autoResume())
    }
}
