package com.daltelix.denzamusic

import androidx.media3.decoder.DecoderException

/** Raised when a packet does not fit the ALAC frame model. */
class AlacDecodeException(message: String, cause: Throwable? = null) : DecoderException(message, cause)
