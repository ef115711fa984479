/*
 * Audio renderer that accepts only unencrypted audio/alac formats whose cookie AlacFrameCore
 * accepts and whose PCM output the sink can play, then feeds that sink through AlacDecoder. One
 * builder produces the PCM format both for the support check and for the decoder's reported
 * output, so the two agree.
 */
package com.daltelix.denzamusic

import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.CryptoConfig
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DecoderAudioRenderer

@OptIn(markerClass = [UnstableApi::class])
class AlacRenderer(handler: Handler, listener: AudioRendererEventListener, sink: AudioSink) :
    DecoderAudioRenderer<AlacDecoder>(handler, listener, sink) {

    override fun getName(): String = "ALAC lossless renderer"

    override fun supportsFormatInternal(format: Format): Int {
        // Other MIME types are left to other renderers.
        if (format.sampleMimeType != "audio/alac") return C.FORMAT_UNSUPPORTED_TYPE
        if (format.cryptoType != C.CRYPTO_TYPE_NONE) return C.FORMAT_UNSUPPORTED_DRM
        // A missing or rejected cookie marks the stream unsupported instead of failing later in
        // createDecoder.
        val core = runCatching { AlacFrameCore(format.initializationData.first()) }.getOrNull()
            ?: return C.FORMAT_UNSUPPORTED_SUBTYPE
        return if (sinkSupportsFormat(output(core))) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_SUBTYPE
    }

    /**
     * cryptoConfig is ignored; encrypted formats were already turned away by
     * supportsFormatInternal.
     */
    override fun createDecoder(format: Format, cryptoConfig: CryptoConfig?) = AlacDecoder(format)

    override fun getOutputFormat(decoder: AlacDecoder): Format = output(decoder.core)

    private fun output(core: AlacFrameCore) = Format.Builder()
        .setSampleMimeType(MimeTypes.AUDIO_RAW)
        .setChannelCount(core.channels).setSampleRate(core.sampleRate)
        .setPcmEncoding(if (core.depth == 24) android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED
        else android.media.AudioFormat.ENCODING_PCM_16BIT).build()

    override fun supportsMixedMimeTypeAdaptation() = RendererCapabilities.ADAPTIVE_NOT_SEAMLESS
}
