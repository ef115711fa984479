/*
 * Identifies the audio format from the first 12 bytes and hands the ByteSource to a parser for
 * FLAC, WAV, AIFF/AIFC or MP4. Each parser walks chunks or boxes in bounded loops, reading only
 * header bytes through readAt. The parsers fill an AudioInfo with sample rate, bits, channels and
 * duration in ms. WAV and AIFF also record where the PCM starts and its byte count, and FLAC adds
 * tags and the first picture. The be and le helpers fail through require, and probe turns that
 * failure into null, but an IOException from readAt reaches the caller.
 */
package com.daltelix.denzamusic

import java.io.IOException

/**
 * Reads only the headers to get the format of FLAC, WAV, AIFF and MP4 (ALAC) files.
 * A malformed header (IllegalArgumentException, IndexOutOfBoundsException) gives null.
 */
object AudioProbe {

    /**
     * ISO-8859-1 maps each byte to exactly one char, so four-byte chunk IDs compare one-to-one
     * with the ASCII literals.
     */
    private fun ascii(b: ByteArray, off: Int = 0, len: Int = b.size): String =
        String(b, off, len, Charsets.ISO_8859_1)

    /**
     * Reads n bytes as an unsigned big-endian number; bytes 00 01 02 give 258, and for n = 8 a set
     * top bit gives a negative Long.
     */
    private fun be(b: ByteArray, off: Int, n: Int): Long {
        require(off >= 0 && off + n <= b.size)
        var r = 0L; for (i in 0 until n) r = (r shl 8) or (b[off + i].toLong() and 0xFF); return r
    }
    /**
     * Little-endian counterpart of be: bytes 02 01 give 0x0102 = 258.
     */
    private fun le(b: ByteArray, off: Int, n: Int): Long {
        require(off >= 0 && off + n <= b.size)
        var r = 0L; for (i in 0 until n) r = r or ((b[off + i].toLong() and 0xFF) shl (8 * i)); return r
    }

    @Throws(IOException::class)
    fun probe(s: ByteSource): AudioInfo? = try {
        // Fewer than 12 bytes cannot hold any of the signatures checked below, so the file is
        // rejected.
        val head = s.readAt(0, 12)
        if (head.size < 12) null else when {
            ascii(head, 0, 4) == "fLaC" -> flac(s)
            ascii(head, 0, 4) == "RIFF" && ascii(head, 8, 4) == "WAVE" -> wav(s)
            ascii(head, 0, 4) == "FORM" && ascii(head, 8, 4) in listOf("AIFF", "AIFC") -> aiff(s, ascii(head, 8, 4))
            // An MP4 file has its box size in bytes 0-3, so its type tag sits at offset 4.
            ascii(head, 4, 4) == "ftyp" -> mp4(s)
            else -> null
        }
    } catch (e: IllegalArgumentException) { null }
    catch (e: IndexOutOfBoundsException) { null }

    /**
     * Walks the metadata blocks that follow the 4-byte marker, each with a 1-byte header (bit 7 is
     * the last flag, the low bits are the type) and a 24-bit length, for at most 256 blocks.
     */
    private fun flac(s: ByteSource): AudioInfo? {
        var pos = 4L; val meta = mutableMapOf<String, String>(); var pic: ByteArray? = null; var info: AudioInfo? = null
        repeat(256) {
            val hdr = s.readAt(pos, 4); if (hdr.size != 4) return null
            val type = hdr[0].toInt() and 0x7F; val last = (hdr[0].toInt() and 0x80) != 0
            // pos already points past the block here, so each body is read from pos - len.
            val len = be(hdr, 1, 3).toInt(); pos += 4 + len; if (pos > s.length) return null
            when (type) {
                0 -> {
                    if (len != 34 || info != null) return null
                    val b = s.readAt(pos - len, len); if (b.size != len) return null
                    // These 8 bytes pack the sample rate (20 bits), channels - 1 (3 bits), bits -
                    // 1 (5 bits) and total samples (36 bits); for example, fields 44100, 1 and 15
                    // give 44100 Hz, 2 channels and 16 bits.
                    val v = be(b, 10, 8)
                    val sr = ((v ushr 44) and 0xFFFFF).toInt()
                    val ch = (((v ushr 41) and 0x7) + 1).toInt()
                    val bits = (((v ushr 36) and 0x1F) + 1).toInt()
                    val samples = v and 0xFFFFFFFFFL
                    if (sr <= 0 || ch !in 1..2 || bits !in listOf(8, 16, 24, 32)) return null
                    // 441000 samples at 44100 Hz gives 10000 ms.
                    info = AudioInfo("FLAC", sr, bits, ch, samples * 1000 / sr)
                }
                4 -> if (len <= 2_097_152) {
                    val b = s.readAt(pos - len, len)
                    var o = 0
                    // Reads a 32-bit little-endian length and then that many UTF-8 bytes; an
                    // overrun fails require, which makes the whole probe return null.
                    fun nxt(): String { val n = le(b, o, 4).toInt(); o += 4; require(n >= 0 && o.toLong() + n <= b.size); val s2 = String(b, o, n, Charsets.UTF_8); o += n; return s2 }
                    nxt() // vendor
                    val cnt = le(b, o, 4).toInt(); o += 4; require(cnt in 0..20000)
                    repeat(cnt) {
                        val c = nxt(); val i = c.indexOf('=')
                        // Keys are uppercased, a repeated key joins its values with a newline, and
                        // entries without '=' or with an empty key are dropped.
                        if (i > 0) { val k = c.substring(0, i).uppercase(); val v = c.substring(i + 1); meta[k] = if (k in meta) meta[k] + "\n" + v else v }
                    }
                }
                6 -> if (len <= 8_388_608) {
                    val b = s.readAt(pos - len, len)
                    // After the MIME type come the description length, the description and 16 bytes
                    // of fields, then the picture data length
                    val descPos = be(b, 4, 4).toInt() + 8; var q = descPos + (be(b, descPos, 4).toInt() + 20)
                    val dataLen = be(b, q, 4).toInt(); q += 4
                    require(dataLen >= 0 && q.toLong() + dataLen <= b.size)
                    if (pic == null) pic = b.copyOfRange(q, q + dataLen)
                }
            }
            // Tags and picture are returned only when a STREAMINFO block was seen; otherwise info
            // is null.
            if (last) return info?.copy(tags = meta, picture = pic)
        }
        return null
    }

    /**
     * Walks the RIFF chunks from offset 12; a data chunk yields a result only if a valid fmt chunk
     * came before it.
     */
    private fun wav(s: ByteSource): AudioInfo? {
        var pos = 12L; var ch = 0; var sr = 0; var bits = 0; var blk = 0
        var format = 0; var valid = false
        repeat(4096) {
            if (pos + 8 > s.length) return null
            val h = s.readAt(pos, 8); if (h.size != 8) return null
            val size = le(h, 4, 4); val bodyStart = pos + 8; if (bodyStart + size > s.length) return null
            when (ascii(h, 0, 4)) {
                "fmt " -> {
                    if (size !in 16..4096) return null
                    val b = s.readAt(bodyStart, size.toInt())
                    format = le(b, 0, 2).toInt(); ch = le(b, 2, 2).toInt(); sr = le(b, 4, 4).toInt()
                    blk = le(b, 12, 2).toInt(); bits = le(b, 14, 2).toInt()
                    // For the extensible format, cbSize must be at least 22 and the 14 bytes at
                    // 26..39 must match the constant below; the real format code is then taken
                    // from offset 24.
                    if (format == 0xFFFE) {
                        if (b.size < 40 || le(b, 16, 2) < 22) return null
                        val guid = byteArrayOf(0,0,0,0,0x10,0,(0x80).toByte(),0,0,(0xAA).toByte(),0,0x38,(0x9B).toByte(),0x71)
                        if (!b.copyOfRange(26, 40).contentEquals(guid)) return null
                        format = le(b, 24, 2).toInt()
                    }
                    // Block align must equal one frame; stereo 24-bit gives 6.
                    valid = format in listOf(1, 3) && ch in 1..2 && sr in 8000..384000 && bits in listOf(8, 16, 24, 32) && blk == ch * bits / 8
                    if (format == 3 && bits != 32) valid = false
                }
                "data" -> if (valid && size % blk.toLong() == 0L) { return AudioInfo(if (format == 3) "WAV FLOAT" else "WAV", sr, bits, ch, size / blk * 1000 / sr, pcmOffset = bodyStart, pcmBytes = size) }
            }
            // Chunks are padded to an even size, so a 7-byte chunk moves pos forward by 16.
            pos = bodyStart + size + (size and 1)
        }
        return null
    }

    /**
     * Walks the big-endian chunks, where COMM sets the format; an SSND chunk is ignored until COMM
     * has set a sample rate.
     */
    private fun aiff(s: ByteSource, form: String): AudioInfo? {
        var pos = 12L; var ch = 0; var frames = 0L; var bits = 0; var sr = 0
        var big = true
        repeat(4096) {
            if (pos + 8 > s.length) return null
            val h = s.readAt(pos, 8); if (h.size < 8) return null
            val size = be(h, 4, 4); val body = pos + 8; if (body + size > s.length) return null
            when (ascii(h, 0, 4)) {
                "COMM" -> {
                    if (size !in 18..65536) return null
                    val b = s.readAt(body, size.toInt())
                    ch = be(b, 0, 2).toInt(); frames = be(b, 2, 4); bits = be(b, 6, 2).toInt()
                    val rawExp = be(b, 8, 2).toInt()
                    // 80-bit extended float → Double
                    if (rawExp and 0x8000 != 0) return null
                    val m = be(b, 10, 8).toULong().toDouble()
                    // For 44100, the exponent is 16398 and the mantissa is 44100·2^48, so
                    // 2^(15-63) scales the result back to 44100.
                    sr = (m * Math.pow(2.0, (rawExp and 0x7FFF) - 16383.0 - 63)).toInt()
                    if (form == "AIFC") {
                        if (b.size < 22) return null
                        val c = ascii(b, 18, 4)
                        // An AIFC file is accepted only uncompressed: NONE means big-endian
                        // samples and sowt means little-endian samples.
                        when (c) { "NONE" -> big = true; "sowt" -> big = false; else -> return null }
                    }
                }
                "SSND" -> if (sr > 0) {
                    if (size < 8 || ch !in 1..2 || bits !in listOf(8, 16, 24, 32) || sr !in 8000..384000) return null
                    // The SSND body begins with a 4-byte offset and a 4-byte block size, and the
                    // samples start offset bytes after these 8.
                    val offset = be(s.readAt(body, 8), 0, 4)
                    // For example, 2 channels × 1000 frames × 2 bytes gives 4000 bytes.
                    val declared = ch * frames * (bits / 8)
                    if (8 + offset + declared > size || declared > 4_294_967_259L) return null
                    return AudioInfo("AIFF", sr, bits, ch, frames * 1000 / sr, pcmOffset = body + 8 + offset, pcmBytes = declared, bigEndian = big)
                }
            }
            pos = body + size + (size and 1)
        }
        return null
    }

    /**
     * Walks the boxes recursively, entering only the container boxes, with a depth limit of 8 and
     * a shared budget of 20000 boxes.
     */
    private fun mp4(s: ByteSource): AudioInfo? {
        var ms = 0L; var out: AudioInfo? = null; var budget = 20_000
        fun walk(start: Long, end: Long, depth: Int) {
            if (depth > 8) return
            var p = start
            while (p + 8 <= end && budget-- > 0) {
                val h = s.readAt(p, 16); if (h.size < 8) return
                var size = be(h, 0, 4); val type = ascii(h, 4, 4); var hdr = 8
                // A size of 1 means a 64-bit size follows and the header is 16 bytes; a size of 0
                // runs the box to the end of its parent.
                if (size == 1L) { if (h.size < 16) return; size = be(h, 8, 8); hdr = 16 }
                if (size == 0L) size = end - p
                if (size < hdr || size > end - p) return
                when (type) {
                    "moov", "trak", "mdia", "minf", "stbl" -> walk(p + hdr, p + size, depth + 1)
                    "mdhd" -> {
                        val b = s.readAt(p + hdr, minOf(size - hdr, 40).toInt())
                        // Version 1 uses a timescale at 12 + 8 and a 64-bit duration; for example,
                        // timescale 44100 with duration 441000 gives 10000 ms. Each mdhd found
                        // overwrites ms, so the last one wins.
                        val v = b.firstOrNull()?.toInt(); val i = if (v == 1) 20 else 12; val d = if (v == 1) 24 else 16; val w = if (v == 1) 8 else 4
                        if (b.size >= d + w) { val timescale = be(b, i, 4); val dur = be(b, d, w); if (timescale > 0 && dur >= 0 && dur < Long.MAX_VALUE / 1000) ms = dur * 1000 / timescale }
                    }
                    "stsd" -> {
                        // Skips the 4 bytes of version and flags and the 4-byte entry count.
                        var q = p + hdr + 8
                        repeat(16) {
                            // q is unchanged here, so each later pass fails the same check and the
                            // scan in effect ends.
                            if (q + 36 > p + size) return@repeat
                            val e = s.readAt(q, 36); if (e.size < 36) return@repeat
                            val len = be(e, 0, 4); if (len < 36 || q + len > p + size) return@repeat
                            if (ascii(e, 4, 4) == "alac") {
                                // Sample entry values; an inner 'alac' box overrides them
                                var bits = be(e, 26, 2).toInt(); var ch = be(e, 24, 2).toInt(); var sr = (be(e, 32, 4).toInt() ushr 16)
                                var inner = q + 36
                                while (inner + 12 <= q + len) {
                                    val ih = s.readAt(inner, minOf(36, q + len - inner).toInt()); if (ih.size < 8) break
                                    val ilen = be(ih, 0, 4); if (ilen < 8 || inner + ilen > q + len) break
                                    if (ascii(ih, 4, 4) == "alac" && ih.size >= 36) { bits = ih[17].toInt() and 0xFF; ch = ih[21].toInt() and 0xFF; sr = be(ih, 32, 4).toInt() }
                                    inner += ilen
                                }
                                // Only 16- and 24-bit entries are accepted, and the last match
                                // sets out; its duration is filled in after the walk.
                                if (sr in 8000..384000 && bits in listOf(16, 24) && ch in 1..2) out = AudioInfo("ALAC", sr, bits, ch, 0)
                            }
                            q += len
                        }
                    }
                }
                p += size
            }
        }
        walk(0, s.length, 0)
        // ms is applied only if an ALAC entry was found; otherwise the result is null.
        return out?.copy(durationMs = ms)
    }
}
