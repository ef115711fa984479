@file:JvmName("ImageCacheKt")

package com.daltelix.denzamusic

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // Throws before copying a chunk that would pass limit; exactly limit bytes is accepted.
        // Long avoids Int overflow.
        if (output.size().toLong() + count > limit) throw IOException("响应过大")
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}
