/*
 * Shows time-stamped lyric lines in a padded ListView, highlights the line that matches the
 * playback position, and lets the user scroll to browse or tap a line to seek. Callers pass
 * positions to update, which picks a line with lyrics.indexAt and re-centers it unless the user is
 * browsing. Touching or scrolling turns on browsing, and the row nearest the list's middle is
 * highlighted as selected. Once scrolling stops and the finger lifts, a 5-second timer clears
 * browsing and re-centers. Centering jumps to the row first, then a one-shot pre-draw listener
 * moves the row's middle to the list's middle.
 */
package com.daltelix.denzamusic

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.math.abs

class SyncedLyricsView(
    context: Context,
    private val lyrics: Lyrics,
    private val onSeek: (Long) -> Unit,
) : FrameLayout(context) {
    val list = ListView(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A value of -1 means no line is active yet, and centerCurrent treats it as row 0.
     */
    var currentIndex = -1
        private set
    /**
     * Keeps the pending pre-draw listener so a newer centering request or suspend can remove it
     * before it fires.
     */
    private var centering: ViewTreeObserver.OnPreDrawListener? = null
    var selectedIndex = -1
        private set
    var browsing = false
        private set
    /**
     * The last state the list reported; dispatchTouchEvent uses it to decide whether a
     * scroll-state callback will start the return timer instead.
     */
    private var scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE

    constructor(context: Context) : this(context, Lyrics(emptyList(), ""), {})
    constructor(context: Context, lyrics: Lyrics) : this(context, lyrics, {})

    private val rows = object : BaseAdapter() {
        override fun getCount() = this@SyncedLyricsView.lyrics.lines.size
        override fun getItem(position: Int) = this@SyncedLyricsView.lyrics.lines[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
            val text = recycled as? TextView ?: TextView(context)
            val line = this@SyncedLyricsView.lyrics.lines[position]
            // Blank lines show a note symbol, so gaps between lines still take up a row.
            text.text = line.text.ifBlank { "♪" }
            text.textSize = 26f
            text.setTextColor(
                when {
                    // The selection color wins over the playing-line color, so a browsed row keeps
                    // that color even when it is also the current line.
                    browsing && position == selectedIndex -> 0xff80baff.toInt()
                    position == currentIndex -> 0xffedf4ff.toInt()
                    else -> 0xff8c9fb7.toInt()
                },
            )
            text.gravity = Gravity.CENTER_VERTICAL
            text.minHeight = dp(76)
            text.setPadding(dp(14), dp(12), dp(14), dp(12))
            text.setLineSpacing(dp(4).toFloat(), 1f)
            return text
        }
    }

    init {
        contentDescription = "歌词区域"
        list.divider = null
        list.isVerticalScrollBarEnabled = false
        list.setBackgroundColor(Color.TRANSPARENT)
        list.cacheColorHint = Color.TRANSPARENT
        list.clipToPadding = false
        list.isVerticalFadingEdgeEnabled = true
        list.setFadingEdgeLength(dp(48))
        list.adapter = rows
        // A tap ends browsing at once and cancels the pending reset, but it does not re-center
        // here; centering happens in update when the seek changes the index.
        list.setOnItemClickListener { _, _, position, _ ->
            if (position in lyrics.lines.indices) {
                handler.removeCallbacks(reset)
                browsing = false
                selectedIndex = -1
                onSeek(lyrics.lines[position].timeMs)
                rows.notifyDataSetChanged()
            }
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, stateValue: Int) {
                scrollState = stateValue
                // Any non-idle state starts browsing and stops the timer; reaching idle while
                // browsing starts the timer again.
                if (stateValue != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    browsing = true
                    handler.removeCallbacks(reset)
                } else if (browsing) scheduleReturn()
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) {
                // This also fires during programmatic scrolls from centerCurrent, and the browsing
                // check keeps those scrolls from moving the selection.
                if (!browsing || list.childCount == 0) return
                var best = firstVisibleItem
                var bestDistance = Float.MAX_VALUE
                // Example: with height 800 the center is 400, and rows centered at 350 and 470
                // give distances 50 and 70, so the first row wins. With a tie, the earlier child
                // stays because the comparison is strict.
                val center = list.height / 2f
                for (child in 0 until list.childCount) {
                    val row = list.getChildAt(child)
                    val rowCenter = (row.top + row.bottom) / 2f
                    val distance = abs(rowCenter - center)
                    if (distance < bestDistance) {
                        bestDistance = distance
                        best = firstVisibleItem + child
                    }
                }
                // Notifying only when the selection moves avoids rebinding rows on every scroll
                // frame.
                if (best != selectedIndex) {
                    selectedIndex = best
                    rows.notifyDataSetChanged()
                }
            }
        })
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private val reset = Runnable {
        browsing = false
        selectedIndex = -1
        rows.notifyDataSetChanged()
        centerCurrent()
    }

    val scrolling: Boolean get() = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Pad top and bottom so the first and last rows can reach the vertical center.
        val pad = (h / 2 - dp(38)).coerceAtLeast(0)
        list.setPadding(0, pad, 0, pad)
        if (!browsing) {
            // Posted so centering runs after the list lays out with its new padding; it is skipped
            // if the view has been removed.
            list.post {
                if (isAttachedToWindow) centerCurrent()
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // A tap also sets browsing here, and the item click listener clears it again.
            browsing = true
            handler.removeCallbacks(reset)
        }
        val result = super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // If the list is idle at lift-off, as after a tap or a drag without a fling, the timer
            // starts here; otherwise the idle scroll-state callback starts it.
            if (browsing && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) scheduleReturn()
        }
        return result
    }

    fun update(positionMs: Long) {
        val next = lyrics.indexAt(positionMs)
        // Repeated positions within the same line do no work.
        if (next == currentIndex) return
        currentIndex = next
        rows.notifyDataSetChanged()
        if (!browsing) centerCurrent()
    }

    private fun centerCurrent() {
        val target = currentIndex.coerceAtLeast(0)
        centering?.let { if (list.viewTreeObserver.isAlive) list.viewTreeObserver.removeOnPreDrawListener(it) }
        list.setSelectionFromTop(target, 0)
        // After layout, shift the target row so its middle sits at the list's middle.
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (list.viewTreeObserver.isAlive) list.viewTreeObserver.removeOnPreDrawListener(this)
                centering = null
                // The adjustment is skipped if browsing began or the current line changed after
                // the request.
                if (isAttachedToWindow && !browsing && currentIndex.coerceAtLeast(0) == target) {
                    val row = list.getChildAt(target - list.firstVisiblePosition)
                    if (row != null) {
                        // Example: a row with top 500 and bottom 652 has its middle at 576; with
                        // list height 800 the list's middle is 400, so the list scrolls by 176.
                        val centerDelta = (row.top + row.bottom) / 2 - list.height / 2
                        list.scrollListBy(centerDelta)
                    }
                }
                return true
            }
        }
        centering = listener
        list.viewTreeObserver.addOnPreDrawListener(listener)
    }

    private fun scheduleReturn() {
        handler.removeCallbacks(reset)
        handler.postDelayed(reset, 5_000L)
    }

    /**
     * Cancels the return timer and any pending centering and clears browsing state without
     * redrawing rows.
     */
    fun suspend() {
        handler.removeCallbacks(reset)
        browsing = false
        selectedIndex = -1
        centering?.let { if (list.viewTreeObserver.isAlive) list.viewTreeObserver.removeOnPreDrawListener(it) }
        centering = null
    }

    override fun onDetachedFromWindow() {
        suspend()
        super.onDetachedFromWindow()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 38 at density 2.75 gives 104.5, plus 0.5, which
     * becomes 105.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
