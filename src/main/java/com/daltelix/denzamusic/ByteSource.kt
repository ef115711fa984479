/*
 * Random-access byte input; callers treat short readAt results as end of data.
 */
package com.daltelix.denzamusic

import java.io.Closeable
import java.io.IOException

interface ByteSource : Closeable {
    val length: Long
    @Throws(IOException::class)
    fun readAt(position: Long, size: Int): ByteArray
}
