/*
 * Gives random-access reads over a content URI. The file descriptor is opened once, and each read
 * uses positional FileChannel reads. close releases the stream and then the descriptor.
 */
package com.daltelix.denzamusic

import android.content.Context
import android.net.Uri

import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

class ResolverSource(context: Context, uri: Uri) : ByteSource {
    private val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("无法读取音频")
    private val stream = FileInputStream(descriptor.fileDescriptor)
    private val channel = stream.channel
    /**
     * statSize is negative when the size is unknown, so the channel's size is used instead.
     */
    override val length = descriptor.statSize.takeIf { it >= 0 } ?: channel.size()

    /**
     * Synchronized because all callers share one channel; positional reads leave the channel
     * position unchanged.
     */
    @Synchronized override fun readAt(position: Long, size: Int): ByteArray {
        require(position >= 0 && size >= 0)
        if (position >= length || size == 0) return ByteArray(0)
        // The buffer is capped at the bytes left before the end.
        val output = ByteBuffer.allocate(minOf(size.toLong(), length - position).toInt())
        var total = 0
        while (output.hasRemaining()) {
            val read = channel.read(output, position + total)
            if (read <= 0) break
            total += read
        }
        // The copy may be shorter than size if a read stops early.
        return output.array().copyOf(total)
    }

    override fun close() {
        try { stream.close() } finally { descriptor.close() }
    }
}
