// Stand-in for the device's audio output (AudioTrack's play head), for tests and the start only:
// Robolectric's own shadow counts every written frame as played at once. Here the head moves with
// the clock (SystemClock under Robolectric) while the track plays, never past what was written,
// so positions, the progress bar and synced lyrics move as on a device.
package com.daltelix.denzamusic.host

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PlayheadAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var since = -1L // when the current run began; -1 while not playing

    private fun elapsedMs() = playedMs + if (since < 0) 0 else SystemClock.elapsedRealtime() - since

    @Implementation override fun play() { super.play(); if (since < 0) since = SystemClock.elapsedRealtime() }

    @Implementation protected fun native_pause() { playedMs = elapsedMs(); since = -1 }

    @Implementation override fun flush() { super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.elapsedRealtime() }

    @Implementation override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()
}
