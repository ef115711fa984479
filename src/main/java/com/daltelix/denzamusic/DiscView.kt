package com.daltelix.denzamusic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * The record on the turntable: a black disc with grooves and the track's cover as its label, or a
 * plain label without one. It turns while [playing] is set.
 */
class DiscView(context: Context) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val clip = Path()
    private var cover: Bitmap? = null
    private var angle = 0f

    var playing = false
        set(value) {
            field = value
            invalidate()
        }

    fun setCover(bitmap: Bitmap?) {
        cover = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f
        if (radius <= 0f) return
        canvas.save()
        canvas.rotate(angle, cx, cy)
        pen.style = Paint.Style.FILL
        pen.color = 0xff0b0d12.toInt()
        canvas.drawCircle(cx, cy, radius, pen)
        // Grooves: thin rings between the label and the rim.
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = 1f
        pen.color = 0xff2a3140.toInt()
        var groove = radius * 0.42f
        while (groove < radius * 0.96f) {
            canvas.drawCircle(cx, cy, groove, pen)
            groove += radius * 0.035f
        }
        val label = radius * 0.38f
        pen.style = Paint.Style.FILL
        val art = cover
        if (art != null) {
            // The cover fills the label circle.
            clip.rewind()
            clip.addCircle(cx, cy, label, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(clip)
            canvas.drawBitmap(art, null, RectF(cx - label, cy - label, cx + label, cy + label), pen)
            canvas.restore()
        } else {
            pen.color = 0xff80baff.toInt()
            canvas.drawCircle(cx, cy, label, pen)
        }
        pen.color = 0xff0d1423.toInt()
        canvas.drawCircle(cx, cy, radius * 0.03f + 2f, pen)
        canvas.restore()
        if (playing) {
            angle = (angle + 0.6f) % 360f
            postInvalidateOnAnimation()
        }
    }
}
