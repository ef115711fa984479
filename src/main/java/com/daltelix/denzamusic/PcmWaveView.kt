/*
 * Presents PCM audio stored at an offset inside another byte source as a complete WAV file: a
 * 44-byte header built once from the audio info, then the samples. Reads can start anywhere and
 * span both parts, and data reads widen to whole samples so samples can be converted before the
 * requested slice is copied.
 */
package com.daltelix.denzamusic

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class PcmWaveView(
    private val source: ByteSource,
    private val info: AudioInfo,
) : ByteSource {
    override val length = 44L + info.pcmBytes
    private val width = info.bitDepth / 8
    // Canonical 44-byte RIFF/WAVE header for little-endian PCM
    private val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size counts everything after its first 8 bytes, hence 36 plus the data length.
        put("RIFF".toByteArray()); putInt((36L + info.pcmBytes).toInt()); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(info.channels.toShort()); putInt(info.sampleRate)
        putInt(info.sampleRate * info.channels * width); putShort((info.channels * width).toShort())
        putShort(info.bitDepth.toShort()); put("data".toByteArray()); putInt(info.pcmBytes.toInt())
    }.array()

    override fun readAt(position: Long, size: Int): ByteArray {
        if (position < 0 || position >= length || size <= 0) return ByteArray(0)
        val want = minOf(size.toLong(), length - position).toInt(); val out = ByteArray(want); var written = 0
        var p = position; if (p < 44) { val offset = p.toInt(); val count = minOf(want, 44 - offset); header.copyInto(out, 0, offset, offset + count); written += count; p += count }
        if (written < want) {
            val logicalDataPosition = p - 44
            // Width 2 and data position 5 give frameStart 4 and skip 1.
            val frameStart = logicalDataPosition / width * width
            val skip = (logicalDataPosition - frameStart).toInt()
            val pcmWant = want - written
            // Reads whole samples covering skip plus the wanted bytes, capped at the data end:
            // skip 1, want 3 and width 2 read 4 bytes.
            val physical = source.readAt(info.pcmOffset + frameStart, minOf(info.pcmBytes - frameStart, ((skip + pcmWant + width - 1) / width * width).toLong()).toInt())
            // WAV stores multi-byte samples little-endian
            if (info.bigEndian && width > 1) {
                var i = 0
                while (i + width <= physical.size) {
                    physical.reverse(i, i + width)
                    i += width
                }
            }
            // 8-bit WAV samples are unsigned
            if (width == 1) physical.indices.forEach { physical[it] = (physical[it].toInt() xor 0x80).toByte() }
            // The source may return fewer bytes than asked, so the copy and the returned length
            // shrink to what actually arrived.
            val count = minOf(pcmWant, physical.size - skip).coerceAtLeast(0)
            physical.copyInto(out, written, skip, skip + count)
            written += count
        }
        return out.copyOf(written)
    }

    override fun close() { source.close() }
}
