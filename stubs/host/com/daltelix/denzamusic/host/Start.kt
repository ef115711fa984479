// The README's start command: runs the app's MainActivity under Robolectric, the host here, on a
// music folder given with -Dmusic=<folder>. It does only the host's part: the storage provider
// over that folder, the playback service's binding, the FLAC decoder and the stand-in web server;
// it answers the folder picker with the folder, waits for the scan, prints what the app shows and
// saves a screenshot of the window to target/start.png. Not a test: surefire runs it only by name.
package com.daltelix.denzamusic.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.daltelix.denzamusic.MainActivity
import com.daltelix.denzamusic.MusicApp
import com.daltelix.denzamusic.Track
import com.daltelix.denzamusic.shownArtist
import com.daltelix.denzamusic.shownTitle
import com.daltelix.denzamusic.quality
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val folder = File(System.getProperty("music") ?: error("用 -Dmusic=<音乐文件夹> 指定文件夹")).absoluteFile
        require(folder.isDirectory) { "不是文件夹：$folder" }
        StandInServer.start()
        FlacCodec.install()
        val app = RuntimeEnvironment.getApplication() as MusicApp
        val service = ServiceHost.bind(app)
        val tree = Storage.install(folder)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        println("启动画面：${app.scanStatus}")
        // The user taps "选择音乐文件夹"; the host's picker answers with the folder.
        find(activity.window.decorView, "选择音乐文件夹").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        check(picker.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        val deadline = System.currentTimeMillis() + 120_000
        do {
            app.io.submit {}.get()
            idle()
        } while ((app.scanner.isScanning || app.activeRoot == null) && System.currentTimeMillis() < deadline)
        idle()
        println("扫描状态：${app.scanStatus}")
        val list = all(activity.window.decorView).filterIsInstance<ListView>().firstOrNull()
        val songs = list?.adapter?.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) as Track } }.orEmpty()
        songs.forEachIndexed { index, track ->
            println("${index + 1}. ${shownTitle(track, app.extras[track.id])} · ${shownArtist(track, app.extras[track.id])} · ${quality(track)}")
        }
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(shot))
        val out = File("target/start.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：$out")
        ServiceHost.release(service)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun find(root: View, description: String) = all(root).first { it.contentDescription == description }
}
