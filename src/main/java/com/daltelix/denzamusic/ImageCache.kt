/*
 * Writes downscaled JPEG copies of image bytes into a folder and decodes them back at a
 * display-sized resolution. Both paths first read only the image bounds and reject sizes outside
 * 1..8192, then pick a power-of-two sample size before the real decode. readBounded gathers a
 * stream into memory with a byte cap.
 */
package com.daltelix.denzamusic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.max

object ImageCache {
    fun write(folder: File, name: String, bytes: ByteArray): String? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        // When the bytes cannot be decoded, the bounds pass leaves the width and height
        // non-positive, so this also rejects unreadable data.
        if (probe.outWidth !in 1..8192 || probe.outHeight !in 1..8192) return null
        var sample = 1
        // Doubles the sample size until the longer side fits within 1024. For 3000x2000, 3000/2 =
        // 1500 is still too large, so it stops at 4 (750).
        while (max(probe.outWidth, probe.outHeight) / sample > 1024) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        folder.mkdirs()
        val target = File(folder, name)
        // Writes to a temporary file in the same folder, then renames it, so the target name never
        // holds a half-written JPEG.
        val staging = File.createTempFile("art-", ".part", folder)
        try {
            FileOutputStream(staging).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
            check(staging.renameTo(target))
            return name
        } finally {
            bitmap.recycle()
            // After a successful rename the staging file is gone, so this only removes leftovers
            // from a failed compress or rename.
            staging.delete()
        }
    }

    fun decode(file: File, target: Int = 600): Bitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, probe)
        if (probe.outWidth !in 1..8192 || probe.outHeight !in 1..8192) return null
        var sample = 1
        // Keeps roughly twice the target size. With target 600 and a 3000-pixel side, 1500 exceeds
        // 1200, so the sample becomes 4 (750).
        while (max(probe.outWidth, probe.outHeight) / sample > target * 2) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.path, options)
    }
}

fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // The check runs before each write and uses Long arithmetic, so the output never exceeds
        // limit and the sum cannot overflow.
        if (output.size().toLong() + count > limit) throw IOException("响应过大")
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}
