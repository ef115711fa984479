/*
 * Adapts a one-argument name callback to MainActivity.addToPlaylistAdd, passing the captured flag
 * reference, activity and track with every name it receives.
 */
package com.daltelix.denzamusic

import kotlin.jvm.internal.Ref

internal class AddToPlaylistCallback(
    private val adding: Ref.BooleanRef,
    private val activity: MainActivity,
    private val track: Track,
) : (String) -> Unit {
    override fun invoke(name: String) {
        MainActivity.addToPlaylistAdd(adding, activity, track, name)
    }
}
