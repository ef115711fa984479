/*
 * Checks how AudioProbe reads the headers of FLAC, WAV, AIFF/AIFC and ALAC-in-MP4 test resources,
 * and how PcmWaveView serves AIFF PCM as WAV bytes. Every probe reads an in-memory ByteSource, so
 * a truncated file is tested by cutting the array. Expected AudioInfo values are compared as whole
 * data-class values, so any field that differs from its default must be spelled out.
 */
package com.daltelix.denzamusic

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AudioFormatsTest {
    /**
     * readAt clamps both ends to the array length, so a read past the end returns a short or empty
     * array and does not throw: with length 100, readAt(90, 20) gives 10 bytes.
     */
    private class Bytes(private val b: ByteArray) : ByteSource {
        override val length = b.size.toLong()
        override fun readAt(position: Long, size: Int) = b.copyOfRange(minOf(position, length).toInt(), minOf(position + size, length).toInt())
        override fun close() {}
    }

    private fun bytes(name: String) = javaClass.getResourceAsStream("/audio/$name")!!.readBytes()
    private fun probe(name: String) = AudioProbe.probe(Bytes(bytes(name)))

    @Test fun flacGivesStreamInfoTagsAndTheFirstPicture() {
        val info = probe("tagged.flac")!!
        // Tags and picture are blanked so that this equality covers only the stream fields, which
        // are compared separately below.
        assertEquals(AudioInfo("FLAC", 8000, 16, 1, 500), info.copy(tags = emptyMap(), picture = null))
        assertEquals(listOf("Tagged Song", "Tag Artist", "Tag Album"), listOf("TITLE", "ARTIST", "ALBUM").map(info.tags::get))
        val png = info.picture!!
        assertEquals(100, png.size)
        // A PNG signature has "PNG" at bytes 1 to 3, and its last chunk type sits 8 bytes from the
        // end (type plus CRC), so this checks that the whole image was cut out.
        assertEquals("PNG" to "IEND", String(png, 1, 3) to String(png, png.size - 8, 4))
    }

    @Test fun wavGivesItsDataChunk() {
        assertEquals(AudioInfo("WAV", 11025, 16, 2, 500, pcmOffset = 44, pcmBytes = 22052), probe("Title - Artist.wav"))
    }

    @Test fun extensibleFloatWavIsWavFloat() {
        // 100 ms at 8000 Hz mono with 32-bit samples is 800 frames of 4 bytes, which gives 3200;
        // the extensible header moves the data start to 80.
        assertEquals(AudioInfo("WAV FLOAT", 8000, 32, 1, 100, pcmOffset = 80, pcmBytes = 3200), probe("float.wav"))
    }

    @Test fun aiffIsBigEndianAndAifcSowtLittleEndian() {
        // 500 ms at 8000 Hz mono 16-bit is 4000 samples, or 8000 bytes. Both report codec "AIFF",
        // and only bigEndian tells plain AIFF from sowt, whose samples are little-endian.
        assertEquals(AudioInfo("AIFF", 8000, 16, 1, 500, pcmOffset = 54, pcmBytes = 8000, bigEndian = true), probe("plain.aiff"))
        assertEquals(AudioInfo("AIFF", 8000, 16, 1, 500, pcmOffset = 72, pcmBytes = 8000, bigEndian = false), probe("sowt.aifc"))
    }

    @Test fun alacInMp4GivesTheSampleEntryAndMediaDuration() {
        // Compressed ALAC gets no pcmOffset or pcmBytes, so those fields keep their defaults.
        assertEquals(AudioInfo("ALAC", 11025, 16, 2, 500), probe("alac.m4a"))
    }

    @Test fun truncatedOrForeignFilesGiveNull() {
        assertNull(AudioProbe.probe(Bytes(bytes("tagged.flac").copyOf(60))))
        assertNull(AudioProbe.probe(Bytes(bytes("Title - Artist.wav").copyOf(1000))))
        assertNull(probe("notes.txt"))
    }

    /**
     * The view must match ffmpeg's WAV byte for byte. Asking for 10 bytes past the end returns
     * exactly the file, so the view's length equals the WAV size. Offset 45 starts inside the
     * first sample, so byte swapping must also work for reads that begin mid-sample.
     */
    @Test fun aiffIsServedAsTheWavFfmpegMakesFromIt() {
        // plain.wav and sowt.aifc are ffmpeg's conversions of plain.aiff.
        val wav = bytes("plain.wav")
        for (name in listOf("plain.aiff", "sowt.aifc")) {
            val view = PcmWaveView(Bytes(bytes(name)), probe(name)!!)
            assertArrayEquals(wav, view.readAt(0, wav.size + 10))
            assertArrayEquals(wav.copyOfRange(45, 48), view.readAt(45, 3))
        }
    }

    @Test fun eightBitSamplesBecomeUnsigned() {
        // Signed 8-bit AIFF samples become unsigned WAV samples by flipping the sign bit: 0→0x80,
        // 0x7F→0xFF, -128→0. The read starts at 44 because the WAV header fills bytes 0 to 43.
        val view = PcmWaveView(Bytes(byteArrayOf(0, 0x7F, -128)), AudioInfo("AIFF", 8000, 8, 1, 0, pcmBytes = 3, bigEndian = true))
        assertArrayEquals(byteArrayOf(-128, -1, 0), view.readAt(44, 3))
    }
}
