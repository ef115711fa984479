/*
 * Paints an opaque dark backdrop: a radial gradient filling the bounds, overlaid with a faint thin
 * ring, both scaled by the drawable's alpha.
 */
package com.daltelix.denzamusic

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class PlaybackBackdrop : Drawable() {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    private var glow: Shader? = null
    private var fade = 0xff

    /**
     * The gradient depends on size, so it is rebuilt here, with its centre at a quarter of the
     * width and 48% of the height; the width is kept at least 1 so the radius stays positive.
     */
    override fun onBoundsChange(bounds: Rect) {
        glow = RadialGradient(
            bounds.width() * 0.25f,
            bounds.height() * 0.48f,
            bounds.width().coerceAtLeast(1) * 0.68f,
            intArrayOf(0xff203d55.toInt(), 0xff111f32.toInt(), 0xff0d1423.toInt()),
            null,
            Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        pen.shader = glow
        pen.style = Paint.Style.FILL
        pen.alpha = fade
        canvas.drawRect(bounds, pen)
        pen.shader = null
        pen.color = 0x12739fc9
        // Setting alpha after the colour replaces its alpha byte, and the ring's 0x12 is scaled by
        // fade, so fade 0x80 gives 9.
        pen.alpha = 0x12 * fade / 0xff
        pen.strokeWidth = 1f
        pen.style = Paint.Style.STROKE
        canvas.drawCircle(bounds.width() * 0.25f, bounds.height() * 0.48f, bounds.height() * 0.75f, pen)
    }

    override fun setAlpha(alpha: Int) { fade = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { pen.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
}
