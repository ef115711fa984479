package com.daltelix.denzamusic

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class AlacFrameCoreTest {
    @Test fun decodesStereo16BitExactly() = check("stereo16")

    @Test fun decodesMono24BitExactly() = check("mono24")

    /** Decodes every packet of alac/<name>.m4a and compares with ffmpeg's PCM in alac/<name>.pcm. */
    private fun check(name: String) {
        val file = resource("$name.m4a")
        val mp4 = ByteBuffer.wrap(file)
        val cookieAt = box(mp4, "stsd alac alac") + 4 // skips version and flags
        val core = AlacFrameCore(file.copyOfRange(cookieAt, cookieAt + 24))
        val stsz = box(mp4, "stsz"); val stco = box(mp4, "stco"); val stsc = box(mp4, "stsc")
        val pcm = java.io.ByteArrayOutputStream()
        var sample = 0
        repeat(mp4.getInt(stco + 4)) { chunk ->
            // The last stsc entry whose first chunk (1-based) is not past this one gives its size.
            val entry = (0 until mp4.getInt(stsc + 4)).last { mp4.getInt(stsc + 8 + it * 12) <= chunk + 1 }
            var offset = mp4.getInt(stco + 8 + chunk * 4)
            repeat(mp4.getInt(stsc + 12 + entry * 12)) {
                val size = mp4.getInt(stsz + 12 + sample++ * 4)
                pcm.write(core.decode(file.copyOfRange(offset, offset + size)))
                offset += size
            }
        }
        assertArrayEquals(resource("$name.pcm"), pcm.toByteArray())
    }

    private fun resource(name: String) = javaClass.getResourceAsStream("/alac/$name")!!.readBytes()

    /** Payload offset of the box at the end of a path under moov/trak/mdia/minf/stbl. */
    private fun box(mp4: ByteBuffer, path: String): Int {
        val types = "moov trak mdia minf stbl $path".split(" ")
        var at = 0
        types.forEachIndexed { depth, type ->
            while (String(ByteArray(4) { mp4.get(at + 4 + it) }) != type) at += mp4.getInt(at)
            at += 8
            // stsd's entries follow its version, flags and count; the alac entry's boxes follow 28 bytes.
            if (depth < types.lastIndex) at += when (type) { "stsd" -> 8; "alac" -> 28; else -> 0 }
        }
        return at
    }
}
