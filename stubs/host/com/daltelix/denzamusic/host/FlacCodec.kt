// Stand-in for the device's platform FLAC decoder (the MediaCodec "audio/flac" component that
// ExoPlayer's MediaCodecAudioRenderer asks for), for tests and the start only: Robolectric has no
// codecs. It decodes the whole FLAC frames ExoPlayer's FlacExtractor queues (CONSTANT, VERBATIM,
// FIXED and LPC subframes, Rice residuals, stereo decorrelation) into interleaved PCM, float if
// the renderer asks for float, else 16-bit.
package com.daltelix.denzamusic.host

import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaCrypto
import android.view.Surface
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object FlacCodec {
    private const val NAME = "c2.standin.flac.decoder"

    fun install() {
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/flac") })
                    .setIsEncoder(false).setProfileLevels(arrayOf()).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(1 shl 17, 1 shl 19, Decoder()))
    }

    private class Decoder : ShadowMediaCodec.CodecConfig.Codec {
        private var streamBits = 16
        private var float = false

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            // csd-0 is "fLaC", the metadata block header, then STREAMINFO; its bits per sample
            // serve frames whose header defers to it.
            format.getByteBuffer("csd-0")?.let { csd ->
                val info = if (csd.remaining() >= 42) csd.position() + 8 else csd.position()
                streamBits = ((csd.get(info + 12).toInt() and 1) shl 4 or (csd.get(info + 13).toInt() and 0xFF shr 4)) + 1
            }
            float = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
            // The output format is read back by the renderer: it says what process() writes.
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, if (float) AudioFormat.ENCODING_PCM_FLOAT else AudioFormat.ENCODING_PCM_16BIT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            val bytes = ByteArray(input.remaining()).also { input.get(it) }
            val (bits, channels) = Frame(bytes, streamBits).decode()
            output.order(ByteOrder.LITTLE_ENDIAN)
            for (i in channels[0].indices) for (ch in channels) {
                if (float) output.putFloat(ch[i] / (1L shl (bits - 1)).toFloat())
                else output.putShort((if (bits >= 16) ch[i] shr (bits - 16) else ch[i] shl (16 - bits)).toShort())
            }
        }
    }

    /** One FLAC frame: header, one subframe per channel, decorrelation. */
    private class Frame(private val data: ByteArray, private val streamBits: Int) {
        private var bit = 0L

        private fun read(n: Int): Long {
            var v = 0L
            repeat(n) { v = v shl 1 or ((data[(bit shr 3).toInt()].toInt() shr (7 - (bit and 7).toInt())) and 1).toLong(); bit++ }
            return v
        }
        private fun signed(n: Int): Long = if (n == 0) 0 else read(n).let { it shl (64 - n) shr (64 - n) }
        private fun unary(): Int { var q = 0; while (read(1) == 0L) q++; return q }

        fun decode(): Pair<Int, List<IntArray>> {
            require(read(15) == 0x7FFCL) { "no FLAC frame sync" }
            read(1)
            val sizeCode = read(4).toInt(); val rateCode = read(4).toInt()
            val assignment = read(4).toInt(); val depthCode = read(3).toInt(); read(1)
            // The UTF-8-like coded frame or sample number: its leading ones count the extra bytes.
            var extra = 0; val first = read(8).toInt(); while (first shl extra and 0x80 != 0) extra++
            read(8 * maxOf(0, extra - 1))
            val size = when (sizeCode) {
                1 -> 192; in 2..5 -> 576 shl (sizeCode - 2); 6 -> read(8).toInt() + 1; 7 -> read(16).toInt() + 1
                else -> 256 shl (sizeCode - 8)
            }
            when (rateCode) { 12 -> read(8); 13, 14 -> read(16) }
            read(8) // header CRC-8
            val bits = when (depthCode) { 0 -> streamBits; 1 -> 8; 2 -> 12; 4 -> 16; 5 -> 20; 6 -> 24; else -> 32 }
            val count = if (assignment < 8) assignment + 1 else 2
            // The side channel carries one bit more: the second for left/side and mid/side, the first for side/right.
            val ch = List(count) { subframe(size, bits + if ((assignment == 9 && it == 0) || (assignment in setOf(8, 10) && it == 1)) 1 else 0) }
            val (a, b) = if (count == 2) ch[0] to ch[1] else return bits to ch
            for (i in 0 until size) when (assignment) {
                8 -> b[i] = a[i] - b[i]
                9 -> a[i] += b[i]
                10 -> { val mid = a[i] shl 1 or (b[i] and 1); a[i] = (mid + b[i]) shr 1; b[i] = (mid - b[i]) shr 1 }
            }
            return bits to ch
        }

        private fun subframe(size: Int, depth: Int): IntArray {
            read(1)
            val type = read(6).toInt()
            val wasted = if (read(1) == 1L) unary() + 1 else 0
            val bits = depth - wasted
            val s = IntArray(size)
            when {
                type == 0 -> s.fill(signed(bits).toInt())
                type == 1 -> for (i in 0 until size) s[i] = signed(bits).toInt()
                type in 8..12 -> {
                    val order = type - 8
                    for (i in 0 until order) s[i] = signed(bits).toInt()
                    residual(s, order)
                    for (i in order until size) s[i] += when (order) {
                        0 -> 0
                        1 -> s[i - 1]
                        2 -> 2 * s[i - 1] - s[i - 2]
                        3 -> 3 * s[i - 1] - 3 * s[i - 2] + s[i - 3]
                        else -> 4 * s[i - 1] - 6 * s[i - 2] + 4 * s[i - 3] - s[i - 4]
                    }
                }
                type >= 32 -> {
                    val order = type - 31
                    for (i in 0 until order) s[i] = signed(bits).toInt()
                    val precision = read(4).toInt() + 1
                    val shift = signed(5).toInt()
                    val coefs = IntArray(order) { signed(precision).toInt() }
                    residual(s, order)
                    for (i in order until size) {
                        var sum = 0L
                        for (j in 0 until order) sum += coefs[j].toLong() * s[i - 1 - j]
                        s[i] += (sum shr shift).toInt()
                    }
                }
                else -> error("reserved FLAC subframe type $type")
            }
            if (wasted > 0) for (i in s.indices) s[i] = s[i] shl wasted
            return s
        }

        /** Rice-coded residuals after the warm-up samples, stored into s for the predictor to add to. */
        private fun residual(s: IntArray, order: Int) {
            val paramBits = if (read(2) == 0L) 4 else 5
            val partitionOrder = read(4).toInt()
            var i = order
            for (p in 0 until (1 shl partitionOrder)) {
                val n = (s.size shr partitionOrder) - if (p == 0) order else 0
                val k = read(paramBits).toInt()
                if (k == (1 shl paramBits) - 1) {
                    val raw = read(5).toInt()
                    repeat(n) { s[i++] = signed(raw).toInt() }
                } else repeat(n) {
                    val v = (unary().toLong() shl k) or read(k)
                    s[i++] = ((v ushr 1) xor -(v and 1)).toInt()
                }
            }
        }
    }
}
