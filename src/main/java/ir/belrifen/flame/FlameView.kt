package ir.belrifen.flame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draws the flame for a FlameState: its height follows size, its opacity fade, and the stage
 * "smoke" (no study yet) draws it grey. The wallpaper draws with the same function.
 */
class FlameView(ctx: Context) : View(ctx) {
    var state: FlameState? = null
        set(value) { field = value; invalidate() }

    override fun onDraw(c: Canvas) = draw(c, width.toFloat(), height.toFloat(), state)

    companion object {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()

        fun draw(c: Canvas, w: Float, h: Float, s: FlameState?) {
            val size = (s?.size ?: 0f).coerceIn(0f, 1f)
            val fh = h * (0.35f + 0.5f * size)
            val fw = fh * 0.62f
            val cx = w / 2f
            val bottom = h * 0.92f
            val smoke = s == null || s.stage == "smoke"
            val alpha = (255 * (s?.fade ?: 1f).coerceIn(0.15f, 1f)).toInt()
            fun flame(scale: Float, color: Int) {
                val hh = fh * scale; val ww = fw * scale
                path.reset()
                path.moveTo(cx, bottom - hh)
                path.cubicTo(cx + ww * 0.9f, bottom - hh * 0.45f, cx + ww * 0.55f, bottom, cx, bottom)
                path.cubicTo(cx - ww * 0.55f, bottom, cx - ww * 0.9f, bottom - hh * 0.45f, cx, bottom - hh)
                paint.color = color
                paint.alpha = alpha
                c.drawPath(path, paint)
            }
            if (smoke) { flame(1f, 0xFF8A8178.toInt()); flame(0.55f, 0xFFB7AEA4.toInt()) }
            else { flame(1f, 0xFFFF6A00.toInt()); flame(0.62f, 0xFFFFB300.toInt()); flame(0.3f, 0xFFFFF3C4.toInt()) }
        }
    }
}
