/*
 * Parses a 24-byte ALAC cookie into channel count, bit depth, sample rate and maximum frame
 * length, rejects configurations outside the supported ranges, and configures an AlacFile with
 * them. decode then checks each packet's header bits against that configuration, runs AlacFile on
 * a zero-padded copy, and turns the shared sample array into PCM bytes. That array is reused on
 * every call, so calls must not overlap.
 */
package com.daltelix.denzamusic

import com.beatofthedrum.alacdecoder.AlacFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** ALAC frame decoding core built on AlacFile. */
class AlacFrameCore(cookie: ByteArray) {
    private val decoder: AlacFile

    val channels: Int
    val depth: Int
    val sampleRate: Int
    private val maxSamples: Int
    private val samples = IntArray(24_578 * 4)

    init {
        require(cookie.size == 24) { "Invalid ALAC magic cookie" }
        val cfg = ByteBuffer.wrap(cookie).order(ByteOrder.BIG_ENDIAN)
        maxSamples = cfg.int
        depth = cookie[5].toInt() and 0xff
        channels = cookie[9].toInt() and 0xff
        sampleRate = ByteBuffer.wrap(cookie, 20, 4).order(ByteOrder.BIG_ENDIAN).int
        require(cookie[4].toInt() == 0 && maxSamples in 1..16_384 && depth in listOf(16, 24) &&
            channels in 1..2 && sampleRate in 8_000..384_000) { "Unsupported ALAC configuration" }
        val alacInfo = IntArray(36 + 12)
        cookie.forEachIndexed { index, byte -> alacInfo[24 + index] = byte.toInt() and 0xff }
        decoder = AlacFile.create(depth, channels)
        decoder.setAlacInfo(alacInfo)
    }

    fun decode(packet: ByteArray): ByteArray {
        require(packet.size in 3..262_144) { "Invalid ALAC frame size" }
        require(((packet[0].toInt() ushr 5) and 7) == channels - 1) { "ALAC channel layout changed" }
        // Header bits are read most-significant first; when bit 19 is set, the 32-bit count
        // starting at bit 23 replaces maxSamples.
        val frameSamples = if (packet.bits(19, 1) == 1L) packet.bits(23, 32) else maxSamples.toLong()
        require(frameSamples in 1..maxSamples) { "Invalid ALAC sample count" }
        val unusedBits = packet.bits(20, 2).toInt()
        val interlacing = packet.bits(22, 1)
        if (interlacing == 0L) require((depth - unusedBits * 8 + if (channels == 2) 1 else 0) in 1..25) {
            "Invalid ALAC sample width"
        }
        // For example, 4096 samples × 2 channels × 2 bytes gives 16384, which the decoder's return
        // value must equal.
        val outputBytes = frameSamples.toInt() * channels * (depth / 8)
        val decodeInput = packet.copyOf(packet.size + 8) // padded with 8 zero bytes
        val produced = decoder.decodeFrame(decodeInput, samples, samples.size)
        require(produced == outputBytes) { "Unexpected ALAC output size" }
        val pcm = ByteArray(produced)
        if (depth == 16) {
            repeat(produced / 2) { index ->
                val value = samples[index]
                // Written little-endian, so 0x1234 is stored as 0x34 and then 0x12.
                pcm[index * 2] = value.toByte(); pcm[index * 2 + 1] = (value ushr 8).toByte()
            }
        } else repeat(produced) { pcm[it] = samples[it].toByte() }
        return pcm
    }

    private fun ByteArray.bits(offset: Int, count: Int): Long {
        require(offset + count <= size * 8)
        var value = 0L
        repeat(count) { bit ->
            val pos = offset + bit
            // Bit pos sits in byte pos/8 at shift 7 - pos%8, so offset 19 reads bit 4 of byte 2.
            value = (value shl 1) or ((this[pos / 8].toInt() ushr (7 - pos % 8) and 1).toLong())
        }
        return value
    }
}
