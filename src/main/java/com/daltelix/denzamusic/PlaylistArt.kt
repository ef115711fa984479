/*
 * Draws a decorative cover image for a playlist, with a style chosen from the playlist name by
 * PlaylistThemes.forName. onDraw scales a fixed 560x330 scene so it covers the view, paints a
 * gradient backdrop, and then hands off to one scene method picked by theme.kind. One Paint and
 * one Path are shared by every helper, so each step sets the colour, style or effect it needs, and
 * rewinds the path before building a new shape. Shapes are painted back to front, so later calls
 * cover earlier ones.
 */
package com.daltelix.denzamusic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.max

class PlaylistArt(context: Context, name: String) : View(context) {
    /**
     * Computed once when the view is built, so later redraws reuse the same theme.
     */
    val theme = PlaylistThemes.forName(name)
    /**
     * Shared by every helper, so style, shader and path effect carry over from one call to the
     * next unless they are reset.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * The image is only decoration, so it is kept out of the accessibility tree.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.save()
        // Scale the 560x330 artwork so it covers the view, centered
        val scale = max(width / 560f, height / 330f)
        // Example: a 280x330 view gives scale max(0.5, 1) = 1 and an x shift of (280 - 560) / 2 =
        // -140, so 140 units are cropped from each side.
        c.translate((width - 560 * scale) / 2f, (height - 330 * scale) / 2f)
        c.scale(scale, scale)
        paint.style = Paint.Style.FILL
        // Runs diagonally from the theme background to a fixed dark navy; drawNight reuses that
        // navy to match the backdrop.
        paint.shader = LinearGradient(0f, 0f, 560f, 330f, theme.background, 0xFF101B30.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, 560f, 330f, paint)
        // Cleared so the shapes drawn next use the solid paint.color and not the gradient.
        paint.shader = null
        // Any kind not listed here falls back to the abstract scene, which is the only one that
        // uses the seed.
        when (theme.kind) {
            "night" -> drawNight(c)
            "calm" -> drawCalm(c)
            "rain" -> drawRain(c)
            "sea" -> drawSea(c)
            "road" -> drawRoad(c)
            else -> drawAbstract(c)
        }
        // Undoes the translate and scale from the save above.
        c.restore()
    }

    private fun drawNight(c: Canvas) {
        drawOrb(c, 404f, 88f, 31f, theme.light)
        // A second orb in the backdrop's colour at its centre (61.5% along the gradient), offset
        // over the first, cuts the first into a crescent.
        drawOrb(c, 419f, 76f, 29f, ColorUtils.blendARGB(theme.background, 0xFF101B30.toInt(), 0.615f))
        // Small stars, each given as an (x, y) pair.
        listOf(60f to 40f, 130f to 90f, 226f to 53f, 310f to 114f, 490f to 42f, 519f to 143f)
            .forEach { drawOrb(c, it.first, it.second, 2f, 0xFFDEE4FF.toInt()) }
        setFill(0xFF26395C)
        // Building tops are offset by 37 * index % 70. For example, index 1 gives 37 (top at 192)
        // and index 2 gives 74 % 70 = 4 (top at 159). The last block reaches 573, a little past
        // the artwork edge.
        repeat(11) { index ->
            val height = (37 * index % 70).toFloat()
            c.drawRect(index * 53f, 155f + height, index * 53f + 43f, 330f, paint)
        }
        // The ground is drawn after the buildings so that it covers their bases.
        drawPolygon(c, 0xFF101C35, 0f, 249f, 140f, 227f, 280f, 250f, 420f, 264f, 560f, 241f, 560f, 330f, 0f, 330f)
        drawPolygon(c, 0xFF4F6085, 292f, 231f, 356f, 330f, 214f, 330f)
        // The style is left as FILL from drawPolygon; drawLine always strokes and ignores the
        // style.
        paint.color = 0xFFC1B5E5.toInt(); paint.strokeWidth = 3f
        c.drawLine(291f, 249f, 289f, 264f, paint)
        c.drawLine(288f, 283f, 286f, 305f, paint)
    }

    private fun drawCalm(c: Canvas) {
        drawOrb(c, 401f, 94f, 37f, theme.light)
        // The lighter back ridge is painted first, then the darker front ridge over it.
        drawPolygon(c, 0xFF547D70, 0f, 197f, 113f, 89f, 236f, 204f, 364f, 133f, 560f, 227f, 560f, 330f, 0f, 330f)
        drawPolygon(c, 0xFF2C5D54, 0f, 233f, 150f, 153f, 300f, 244f, 421f, 178f, 560f, 237f, 560f, 330f, 0f, 330f)
        setFill(0xFF20443F)
        path.rewind(); path.moveTo(0f, 261f); path.cubicTo(190f, 198f, 370f, 316f, 560f, 265f); path.lineTo(560f, 330f); path.lineTo(0f, 330f)
        c.drawPath(path, paint)
        // The paint stays in STROKE after this; later fills rely on setFill or drawOrb switching
        // back to FILL.
        paint.style = Paint.Style.STROKE; paint.color = 0x4096BCA3; paint.strokeWidth = 3f
        // Faint strokes that follow the curve's shape, shifted down to y = 286 and y = 306.
        listOf(286f, 306f).forEach { y ->
            path.rewind(); path.moveTo(0f, y); path.cubicTo(190f, y - 55, 370f, y + 45, 560f, y); c.drawPath(path, paint)
        }
    }

    private fun drawRoad(c: Canvas) {
        drawOrb(c, 410f, 115f, 48f, theme.light)
        drawPolygon(c, 0xFF274C59, 0f, 184f, 120f, 108f, 238f, 182f, 350f, 130f, 560f, 206f, 560f, 330f, 0f, 330f)
        drawPolygon(c, 0xFF102D40, 0f, 230f, 140f, 172f, 290f, 216f, 448f, 162f, 560f, 224f, 560f, 330f, 0f, 330f)
        setFill(0xFF78959E)
        // The shape is closed by two cubics: down from (278, 197) to (317, 330), along the bottom
        // to 138, and back up to the start.
        path.rewind(); path.moveTo(278f, 197f); path.cubicTo(208f, 242f, 393f, 254f, 317f, 330f); path.lineTo(138f, 330f)
        path.cubicTo(312f, 263f, 200f, 239f, 278f, 197f); c.drawPath(path, paint)
        paint.color = theme.light; paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
        // Dashes of 14 units with gaps of 13. The effect is cleared afterwards because the paint
        // is shared.
        paint.pathEffect = DashPathEffect(floatArrayOf(14f, 13f), 0f)
        path.rewind(); path.moveTo(278f, 203f); path.cubicTo(239f, 242f, 336f, 268f, 226f, 330f); c.drawPath(path, paint)
        paint.pathEffect = null
    }

    private fun drawRain(c: Canvas) {
        drawWaves(c)
        paint.color = 0x709DC4D1; paint.strokeWidth = 3f
        // Twelve slanted streaks spaced 47 apart, each dropping 66 and leaning 15 left. index % 3
        // staggers their height; for example, index 4 runs from y 65 to 131.
        repeat(12) { index -> c.drawLine(30f + index * 47, 35f + (index % 3) * 30, 15f + index * 47, 101f + (index % 3) * 30, paint) }
    }

    private fun drawSea(c: Canvas) {
        drawOrb(c, 410f, 110f, 47f, theme.light)
        drawWaves(c)
    }

    private fun drawWaves(c: Canvas) {
        // Three bands, each 43 lower and darker than the last, painted back to front.
        repeat(3) { index ->
            setFill(longArrayOf(0xFF327E8D, 0xFF235C73, 0xFF174355)[index])
            path.rewind(); val y = 180f + index * 43
            path.moveTo(0f, y); path.cubicTo(180f, y - 55, 380f, y + 60, 560f, y - 10); path.lineTo(560f, 330f); path.lineTo(0f, 330f)
            c.drawPath(path, paint)
        }
    }

    private fun drawAbstract(c: Canvas) {
        drawAbstractBase(c)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 22f
        // The accent colour at alpha 80 out of 255.
        paint.color = Color.argb(80, Color.red(theme.accent), Color.green(theme.accent), Color.blue(theme.accent))
        // The stroke runs from -30 to 620, so its 22-wide ends lie outside the 0..560 artwork.
        path.rewind(); path.moveTo(-30f, 301f); path.cubicTo(150f, 91f, 330f, 360f, 620f, 146f); c.drawPath(path, paint)
    }

    private fun drawAbstractBase(c: Canvas) {
        // The seed is masked to 32 bits and never negative, so the shift is 0..169. For example, a
        // seed of 1000 gives 150, which puts the orbs at x 280 and 438.
        val seed = (theme.seed % 170L).toFloat()
        drawOrb(c, 130f + seed, 147f, 96f, theme.light)
        drawOrb(c, 288f + seed, 222f, 126f, Color.argb(65, Color.red(theme.accent), Color.green(theme.accent), Color.blue(theme.accent)))
    }

    /**
     * Takes a Long so 0xFF... literals can be passed directly; toInt keeps the low 32 ARGB bits.
     */
    private fun setFill(color: Long) {
        paint.color = color.toInt(); paint.style = Paint.Style.FILL
    }

    /**
     * The points are x, y pairs: the first pair starts the path and the rest add straight edges.
     * It needs an even count of at least two.
     */
    private fun drawPolygon(c: Canvas, color: Long, vararg points: Float) {
        setFill(color); path.rewind(); path.moveTo(points[0], points[1])
        for (index in 2 until points.size step 2) path.lineTo(points[index], points[index + 1])
        path.close(); c.drawPath(path, paint)
    }

    /**
     * Switches back to FILL, which undoes any stroke style left by an earlier step.
     */
    private fun drawOrb(c: Canvas, x: Float, y: Float, radius: Float, color: Int) {
        paint.color = color; paint.style = Paint.Style.FILL; c.drawCircle(x, y, radius, paint)
    }
}
