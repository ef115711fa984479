/*
 * Serves the bytes of a library audio track to the Media3 player. open() checks the URI and the
 * stored track, probes the file, and keeps a ByteSource. read() then advances position and
 * remaining through that source, and close() releases it. The transfer callbacks follow the
 * BaseDataSource order: initializing, started, then ended, with ended sent only when open
 * succeeded.
 */
package com.daltelix.denzamusic

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

/**
 * Passing false marks this source as non-network for transfer listeners.
 */
class LocalAudioDataSource(private val app: MusicApp) : BaseDataSource(false) {
    class Factory(private val app: MusicApp) : DataSource.Factory {
        override fun createDataSource() = LocalAudioDataSource(app)
    }

    private var uri: Uri? = null
    private var source: ByteSource? = null
    private var position = 0L
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        val target = dataSpec.uri
        if (target.scheme !in setOf("content", "file")) throw IOException("只允许播放本地音频")
        val id = Track.key(target.toString())
        // The track must be in the store and marked available. The second argument is true only
        // when this id equals finishingPlaybackId.
        val track = app.store.track(id, id == app.finishingPlaybackId)?.takeIf { it.available }
            ?: throw IOException("音频不在已授权无损曲库中")
        transferInitializing(dataSpec)
        val next = app.source(target)
        try {
            val info = AudioProbe.probe(next) ?: throw IOException("文件已改变或不是支持的无损编码")
            if (info.codec != track.codec) throw IOException("文件编码已变化，请重新扫描")
            // AIFF is read through PcmWaveView. Other codecs are served as the raw file bytes.
            val playable = if (info.codec == "AIFF") PcmWaveView(next, info) else next
            source = playable
            val total = playable.length
            if (dataSpec.position > total) throw IOException("播放位置超出音频长度")
            uri = target
            position = dataSpec.position
            // For a total of 1000 bytes and a start of 200, an unset length gives 800 remaining. A
            // requested length of 500 gives 500.
            remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) total - position else minOf(dataSpec.length, total - position)
            transferStarted(dataSpec)
            return remaining
        } catch (error: Exception) {
            next.close()
            source = null
            throw error
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return C.RESULT_END_OF_INPUT
        val next = source ?: throw IOException("音频已关闭")
        // The request is clamped to remaining, so the Int conversion cannot exceed length.
        val bytes = next.readAt(position, minOf(length.toLong(), remaining).toInt())
        // An empty read counts as end of input even if remaining was still positive, so a shorter
        // file ends playback instead of looping.
        if (bytes.isEmpty()) {
            remaining = 0
            return C.RESULT_END_OF_INPUT
        }
        bytes.copyInto(buffer, offset)
        position += bytes.size
        remaining -= bytes.size.toLong()
        bytesTransferred(bytes.size)
        return bytes.size
    }

    override fun getUri() = uri

    override fun close() {
        // Captured before closing, so transferEnded fires only after a successful open and fires
        // once, even if close() is called repeatedly.
        val wasOpen = source != null
        try {
            source?.close()
        } finally {
            source = null
            uri = null
            if (wasOpen) transferEnded()
        }
    }
}
