package com.daltelix.denzamusic

import android.view.View
import android.widget.FrameLayout

/** The turntable cell — FrameLayout whose onMeasure caps the record's
 *  diameter at the minimum of width, height and 490dp and lays the record
 *  out centered. */
internal class TurntableFrameLayout(
    private val activity: MainActivity,
    private val record: DiscView,
) : FrameLayout(activity) {

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // super runs first so that measuredWidth and measuredHeight are set before the record size
        // is taken from them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: a 1200×800px frame at density 2 gives min(1200, 800, 980) = 800, so the record
        // is an 800px square.
        val size = minOf(measuredWidth, measuredHeight, activity.dp(490))
        record.measure(
            View.MeasureSpec.makeMeasureSpec(
                size,
                View.MeasureSpec.EXACTLY,
            ),
            View.MeasureSpec.makeMeasureSpec(
                size,
                View.MeasureSpec.EXACTLY,
            ),
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // This centres the record. With a 1200px width and an 800px record, x = (1200 - 800) / 2 =
        // 200.
        val x = (width - record.measuredWidth) / 2
        val y = (height - record.measuredHeight) / 2
        record.layout(
            x,
            y,
            x + record.measuredWidth,
            y + record.measuredHeight,
        )
    }
}
