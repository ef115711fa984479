/*
 * Draws playback and library icons as vector shapes on a square area centred in a focusable,
 * clickable view that reports itself to accessibility as a button. Callers choose the icon and its
 * spoken label through show. onDraw maps the 24-unit design grid onto the configured dp size and
 * picks a drawing branch per glyph, reusing one Paint and one Path whose style, colour and
 * contents each branch resets as it needs.
 */
package com.daltelix.denzamusic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.Button

class PlaybackControl(
    context: Context,
    private val ink: Int,
    private val iconSizeDp: Int,
) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; strokeWidth = 1.8f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val path = Path()
    private var glyph = Glyph.PLAY

    enum class Glyph {
        PREVIOUS, PLAY, PAUSE, NEXT, ORDER, SHUFFLE, REPEAT_ONE, REPEAT_ALL, QUEUE, BACK, INFO, FAVORITE, FAVORITED, BLOCK, ADD_PLAYLIST, MINUS, PLUS
    }

    init {
        isFocusable = true
        isClickable = true
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    /**
     * Redraws only when the glyph changes, and sets the description and tooltip only when the text
     * differs, so repeated calls with the same values do no work.
     */
    fun show(symbol: Glyph, description: String) {
        if (glyph != symbol) {
            glyph = symbol
            invalidate()
        }
        if (contentDescription != description) {
            contentDescription = description
            tooltipText = description
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With 24 dp at density 2 the icon is 48 pixels and the scale is 2, and the left and top
        // offsets centre it in the view.
        val iconSize = iconSizeDp * resources.displayMetrics.density
        val left = (width - iconSize) / 2f
        val top = (height - iconSize) / 2f
        canvas.save()
        canvas.translate(left, top)
        // Glyphs are drawn on a 24x24 grid
        val scale = iconSize / 24f
        canvas.scale(scale, scale)
        // Style and colour are reset on each draw because earlier branches leave the shared pen
        // stroked or recoloured.
        pen.style = Paint.Style.FILL
        pen.color = if (glyph == Glyph.FAVORITED) Color.rgb(128, 186, 255) else ink
        when (glyph) {
            Glyph.FAVORITE, Glyph.FAVORITED -> {
                pen.style = if (glyph == Glyph.FAVORITED) Paint.Style.FILL else Paint.Style.STROKE
                // Two cubic lobes meet at (12, 6), and straight edges run down to the point at
                // (12, 21).
                path.rewind(); path.moveTo(12f, 21f); path.lineTo(3.5f, 12f)
                path.cubicTo(-2f, 5f, 7f, -.5f, 12f, 6f); path.cubicTo(17f, -.5f, 26f, 5f, 20.5f, 12f)
                path.close(); canvas.drawPath(path, pen)
            }
            Glyph.BLOCK -> { pen.style = Paint.Style.STROKE; canvas.drawCircle(12f, 12f, 9f, pen); line(canvas, 5.7f, 5.7f, 18.3f, 18.3f) }
            Glyph.ADD_PLAYLIST -> {
                line(canvas, 3f, 5f, 20f, 5f); line(canvas, 3f, 11f, 13f, 11f); line(canvas, 3f, 17f, 10f, 17f)
                line(canvas, 18f, 13f, 18f, 21f); line(canvas, 14f, 17f, 22f, 17f)
            }
            Glyph.INFO -> {
                pen.style = Paint.Style.STROKE; canvas.drawCircle(12f, 12f, 9f, pen); line(canvas, 12f, 11f, 12f, 17f)
                pen.style = Paint.Style.FILL; canvas.drawCircle(12f, 7f, 1.1f, pen)
            }
            Glyph.BACK -> { line(canvas, 15f, 5f, 8f, 12f); line(canvas, 8f, 12f, 15f, 19f) }
            Glyph.MINUS, Glyph.PLUS -> {
                line(canvas, 5f, 12f, 19f, 12f)
                if (glyph == Glyph.PLUS) line(canvas, 12f, 5f, 12f, 19f)
            }
            Glyph.PLAY -> triangle(canvas, 7f, 4f, 20f, 20f)
            Glyph.PAUSE -> {
                canvas.drawRoundRect(5.5f, 4f, 10f, 20f, 1f, 1f, pen); canvas.drawRoundRect(14f, 4f, 18.5f, 20f, 1f, 1f, pen)
            }
            Glyph.PREVIOUS, Glyph.NEXT -> {
                // Mirroring across x = 12 turns the NEXT shape into PREVIOUS, and the restore at
                // the end undoes the flip.
                if (glyph == Glyph.PREVIOUS) { canvas.translate(24f, 0f); canvas.scale(-1f, 1f) }
                triangle(canvas, 4f, 5f, 19f, 17f); canvas.drawRoundRect(17.5f, 5f, 20f, 19f, .7f, .7f, pen)
            }
            Glyph.ORDER -> {
                line(canvas, 3f, 6f, 13f, 6f); line(canvas, 3f, 11.5f, 13f, 11.5f); line(canvas, 3f, 17f, 10f, 17f)
                line(canvas, 18f, 5f, 18f, 18f); line(canvas, 15f, 15f, 18f, 18f); line(canvas, 18f, 18f, 21f, 15f)
            }
            Glyph.SHUFFLE -> {
                pen.style = Paint.Style.STROKE
                // Two crossing S-curves, each ending in a right-pointing arrowhead.
                path.rewind(); path.moveTo(3f, 6f); path.cubicTo(10f, 6f, 12f, 18f, 18f, 18f); path.lineTo(21f, 18f)
                path.moveTo(3f, 18f); path.cubicTo(10f, 18f, 12f, 6f, 18f, 6f); path.lineTo(21f, 6f)
                canvas.drawPath(path, pen); chevronRight(canvas, 21f, 6f); chevronRight(canvas, 21f, 18f)
            }
            Glyph.REPEAT_ONE, Glyph.REPEAT_ALL -> {
                pen.style = Paint.Style.STROKE
                path.rewind(); path.moveTo(4f, 12f); path.lineTo(4f, 9f); path.quadTo(4f, 6f, 7f, 6f)
                path.lineTo(20f, 6f); path.moveTo(20f, 12f); path.lineTo(20f, 15f); path.quadTo(20f, 18f, 17f, 18f); path.lineTo(4f, 18f)
                // The lower arm ends in a left-pointing arrowhead built from two lines meeting at
                // (4, 18), and REPEAT_ONE adds a small 1 in the middle.
                canvas.drawPath(path, pen); chevronRight(canvas, 20f, 6f); line(canvas, 7f, 15f, 4f, 18f); line(canvas, 4f, 18f, 7f, 21f)
                if (glyph == Glyph.REPEAT_ONE) { line(canvas, 10.5f, 11.5f, 12.5f, 9.5f); line(canvas, 12.5f, 9.5f, 12.5f, 15f) }
            }
            Glyph.QUEUE -> {
                line(canvas, 3f, 6f, 21f, 6f); line(canvas, 3f, 11.5f, 15f, 11.5f); line(canvas, 3f, 17f, 12f, 17f)
                triangle(canvas, 15.5f, 13f, 21f, 22f)
            }
        }
        canvas.restore()
    }

    /**
     * drawLine always strokes, so these lines show even while the pen is set to fill.
     */
    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) = canvas.drawLine(x1, y1, x2, y2, pen)

    /**
     * Both strokes meet at (x, y) from the left, forming a head that points right.
     */
    private fun chevronRight(canvas: Canvas, x: Float, y: Float) {
        line(canvas, x - 3f, y - 3f, x, y); line(canvas, x, y, x - 3f, y + 3f)
    }

    /**
     * Parameters run left, top, bottom, right: the base edge is vertical at left and the tip sits
     * at right, halfway down, so PLAY's (7, 4, 20, 20) points at (20, 12).
     */
    private fun triangle(canvas: Canvas, left: Float, top: Float, bottom: Float, right: Float) {
        path.rewind(); path.moveTo(left, top); path.lineTo(right, (top + bottom) / 2f); path.lineTo(left, bottom)
        path.close(); canvas.drawPath(path, pen)
    }
}
