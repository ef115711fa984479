/*
 * Shows each queue string as a single-line label, and colours it by comparing its position with
 * the controller's current media item index.
 */
package com.daltelix.denzamusic

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.media3.session.MediaController

/** Queue list; the current item is rendered in the accent colour. */
internal class QueueAdapter(
    private val items: List<String>,
    private val activity: MainActivity,
    private val controller: MediaController,
) : BaseAdapter() {
    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * Row ids are plain positions, so they do not follow an item if the list order changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?,
    ): View {
        val text = activity.label(
            items[position],
            18,
            if (position == controller.currentMediaItemIndex) {
                activity.accent
            } else {
                activity.text
            },
        )
        // A 58dp minimum height with end ellipsis keeps each queue row to one line.
        text.minHeight = activity.dp(58)
        text.gravity = Gravity.CENTER_VERTICAL
        text.maxLines = 1
        text.ellipsize = TextUtils.TruncateAt.END
        return text
    }
}
