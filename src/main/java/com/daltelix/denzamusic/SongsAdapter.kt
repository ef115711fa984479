/*
 * Builds one song row per track from a shared reference, so assigning a new list to tracks.element
 * changes what this adapter shows without replacing the adapter. Each row holds an index cell, the
 * title and artist chosen by shownTitle and shownArtist from the track's extra, a quality string,
 * the duration and a details button. A row counts as selected when its track id equals the
 * controller's current media id. Clicking a row passes the track and the list in the reference to
 * activity.play.
 */
package com.daltelix.denzamusic

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Backs the song list.
 */
internal class SongsAdapter(
    private val tracks: Ref.ObjectRef<List<Track>>,
    private val activity: MainActivity,
) : BaseAdapter() {
    /**
     * The reference's element must be non-null whenever the list asks for counts or rows, or the
     * !! throws.
     */
    override fun getCount() = tracks.element!!.size

    override fun getItem(position: Int) = tracks.element!![position]

    /**
     * Row ids come from the hash of the track id, so two tracks with the same id get the same row
     * id, and different ids can still collide.
     */
    override fun getItemId(position: Int) = tracks.element!![position].id.hashCode().toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?,
    ): View {
        val track = tracks.element!![position]
        val extra = activity.app.extras[track.id]
        val controller = activity.controller
        // currentId is null when there is no controller or no current media item.
        val currentId = controller?.currentMediaItem?.mediaId
        val selected = currentId == track.id
        val row = activity.row()
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(
            activity.dp(14),
            activity.dp(7),
            activity.dp(14),
            activity.dp(7),
        )
        row.minimumHeight = activity.dp(68)
        // Only the selected row is given a rounded background in the selected colour.
        if (selected) row.background = activity.rounded(
            activity.selected,
            10,
        )
        // The current row shows ♫; other rows show their 1-based index.
        val indexCell = activity.label(
            if (selected) {
                "♫"
            } else {
                (position + 1).toString()
            },
            14,
            if (selected) activity.accent else activity.muted,
        )
        row.addView(
            indexCell,
            LinearLayout.LayoutParams(
                activity.dp(46),
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Center stack: title on top, artist below.
        val stack = activity.column()
        val title = activity.label(
            shownTitle(track, extra),
            19,
            if (selected) activity.accent else activity.text,
            true,
        )
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        stack.addView(title)
        val artist = activity.label(
            shownArtist(track, extra),
            14,
            activity.muted,
        )
        artist.maxLines = 1
        artist.ellipsize = TextUtils.TruncateAt.END
        stack.addView(artist)
        // A zero width with weight 1 lets the title stack take whatever space the fixed-width
        // index, quality, duration and button cells leave over.
        row.addView(
            stack,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ),
        )
        // Right-side columns: quality, duration, details.
        val quality = activity.label(quality(track), 14, activity.accent)
        quality.maxLines = 1
        quality.ellipsize = TextUtils.TruncateAt.END
        row.addView(
            quality,
            LinearLayout.LayoutParams(
                activity.dp(168),
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Duration is shown as minutes and seconds. For example, 245000 ms gives 04:05, and
        // minutes are not capped, so 3723000 ms gives 62:03.
        row.addView(
            activity.label(
                clockTime(track.durationMs),
                15,
                activity.muted,
            ),
            LinearLayout.LayoutParams(
                activity.dp(90),
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The details button's description is built from the shown title, so it follows the same
        // tag-or-extra rule as the title cell.
        val annotationDescription = "${shownTitle(
            track,
            extra,
        )}的资料"
        val details = activity.button(
            "···",
            annotationDescription,
        ) { activity.details(track) }
        row.addView(
            details,
            LinearLayout.LayoutParams(activity.dp(60), activity.dp(48)),
        )
        row.isFocusable = true
        // tracks.element is read at click time, not when the row was built, so play receives
        // whichever list the reference holds then.
        row.setOnClickListener {
            activity.play(track, tracks.element!!)
        }
        return row
    }
}
