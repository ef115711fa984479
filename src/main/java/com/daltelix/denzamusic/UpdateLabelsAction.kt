/*
 * Holds the turntable views, the track, its subtitle, the track list and two mutable view
 * references. A later call with no arguments forwards all of them to
 * MainActivity.updateTurntableLabels.
 */
package com.daltelix.denzamusic

import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class UpdateLabelsAction(
    private val titleRef: Ref.ObjectRef<TextView?>,
    private val tracks: List<Track>,
    private val lyricsRef: Ref.ObjectRef<TextView?>,
    private val titleView: TextView,
    private val activity: MainActivity,
    private val track: Track,
    private val subtitle: String,
    private val layout: FrameLayout,
    private val artistView: TextView,
) : () -> Unit {
    override fun invoke() {
        MainActivity.updateTurntableLabels(titleRef, tracks, lyricsRef, titleView, activity, track, subtitle, layout, artistView)
    }
}
