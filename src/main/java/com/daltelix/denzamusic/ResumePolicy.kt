/*
 * Tracks whether the user wants playback and whether a temporary audio-focus loss interrupted it.
 * gain reports a resume only after a transient loss during wanted playback, and it clears the
 * interruption either way.
 */
package com.daltelix.denzamusic

class ResumePolicy {
    var wanted = false
        private set
    var interrupted = false
        private set

    fun userPlay() {
        wanted = true
        interrupted = false
    }

    fun userPause() {
        wanted = false
        interrupted = false
    }

    fun transientLoss(): Boolean {
        interrupted = wanted
        return interrupted
    }

    /**
     * The app does not resume after a permanent loss; the user has to press play.
     */
    fun permanentLoss() {
        wanted = false
        interrupted = false
    }

    fun gain(): Boolean {
        val shouldResume = wanted && interrupted
        interrupted = false
        return shouldResume
    }
}
