package com.daltelix.denzamusic

/**
 * 解析后的基础音频信息。
 */
data class AudioInfo(
    val codec: String,
    val sampleRate: Int,
    val bitDepth: Int,
    val channels: Int,
    val durationMs: Long,
    val tags: Map<String, String> = emptyMap(),
    val picture: ByteArray? = null,
    val pcmOffset: Long = 0,
    val pcmBytes: Long = 0,
    val bigEndian: Boolean = false
)
