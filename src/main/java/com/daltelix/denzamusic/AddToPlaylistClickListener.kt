/*
 * Forwards a view click to MainActivity.addToPlaylistClick with the captured flag, activity,
 * track, track list and playlist, plus the clicked view itself.
 */
package com.daltelix.denzamusic

import android.view.View

internal class AddToPlaylistClickListener(
    private val adding: Boolean,
    private val activity: MainActivity,
    private val track: Track,
    private val list: List<Track>,
    private val playlist: MusicStore.Playlist,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.addToPlaylistClick(adding, activity, track, list, playlist, view)
    }
}
