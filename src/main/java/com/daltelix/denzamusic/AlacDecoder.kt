/*
 * Adapts ExoPlayer's decoder loop to AlacFrameCore: the remaining bytes of each input buffer are
 * copied into an array, decoded to PCM, and written to an output buffer stamped with the input's
 * timestamp. The core is built once from the first initialization-data entry, so a bad cookie
 * fails construction.
 */
package com.daltelix.denzamusic

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoder
import androidx.media3.decoder.SimpleDecoderOutputBuffer

/** ExoPlayer decoder adapter. Frame parsing lives in AlacFrameCore. */
@OptIn(markerClass = [UnstableApi::class])
class AlacDecoder(format: Format) : SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, AlacDecodeException>(
    arrayOfNulls<DecoderInputBuffer>(4),
    arrayOfNulls<SimpleDecoderOutputBuffer>(4),
) {
    /**
     * Public so the renderer can derive the output PCM format from this same parsed cookie.
     */
    val core = AlacFrameCore(format.initializationData.first())

    init {
        setInitialInputBufferSize(131072)
    }

    override fun getName(): String = "DenzaMusic-ALAC-BSD"
    override fun createInputBuffer() = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    override fun createOutputBuffer() = SimpleDecoderOutputBuffer { releaseOutputBuffer(it) }
    override fun createUnexpectedDecodeException(error: Throwable) = AlacDecodeException("ALAC解码错误", error)

    override fun decode(input: DecoderInputBuffer, output: SimpleDecoderOutputBuffer, reset: Boolean): AlacDecodeException? =
        try {
            val buf = requireNotNull(input.data) { "Empty ALAC packet" }
            val packet = ByteArray(buf.remaining()); buf.get(packet)
            val pcm = core.decode(packet)
            output.init(input.timeUs, pcm.size).put(pcm).flip()
            // Returning null means success; any failure is wrapped and returned, not thrown.
            null
        } catch (e: Exception) { AlacDecodeException("不支持或损坏的ALAC帧", e) }
}
