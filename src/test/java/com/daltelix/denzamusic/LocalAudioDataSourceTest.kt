/*
 * Opens LocalAudioDataSource directly with media3 DataSpecs. A non-file URI is refused, a file
 * whose stored codec disagrees with the file is refused, and an AIFF whose stored codec matches is
 * served as WAV bytes.
 */
package com.daltelix.denzamusic

import android.net.Uri
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalAudioDataSourceTest {
    private val app = RuntimeEnvironment.getApplication() as MusicApp

    private fun failure(uri: Uri) = assertThrows(IOException::class.java) { LocalAudioDataSource(app).open(DataSpec(uri)) }.message

    @Test fun refusesAnythingButLocalFiles() {
        assertEquals("只允许播放本地音频", failure(Uri.parse("https://lrclib.net/a.aiff")))
    }

    @Test fun servesAiffAsWavButRefusesAFileWhoseCodecChanged() {
        val file = File(app.filesDir, "a.aiff")
        file.writeBytes(javaClass.getResourceAsStream("/audio/plain.aiff")!!.readBytes())
        val uri = Uri.fromFile(file)
        // replaceRoot with activate = true makes this single track the active library, so each
        // call swaps the codec the source checks against.
        fun store(codec: String) = app.store.replaceRoot("root", listOf(Track(Track.key("$uri"), "$uri", file.name, "a", codec = codec)), activate = true)
        store("FLAC")
        assertEquals("文件编码已变化，请重新扫描", failure(uri))
        store("AIFF")
        val source = LocalAudioDataSource(app)
        // The open length 8044 is a 44-byte WAV header plus the 8000 PCM bytes of plain.aiff.
        assertEquals(8044L, source.open(DataSpec(uri)))
        val head = ByteArray(4).also { source.read(it, 0, 4) }
        source.close()
        // The stream starts with "RIFF" rather than the AIFF "FORM", which shows the data is
        // served converted.
        assertEquals("RIFF", String(head))
    }
}
