/*
 * Custom View drawing a pill-shaped bar: the whole track first, then a proportional fill or, while
 * frac is negative, a segment that loops across and schedules a redraw every frame. Setting frac
 * invalidates, so each change shows on the next draw.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * A rounded horizontal progress bar drawn on the track color; a negative
 * fraction shows an indeterminate sliding segment instead.
 */
class ProgressBarView(ctx: Context, private val track: Int, private val fill: Int) : View(ctx) {
    /** Filled fraction, 0..1; negative = indeterminate. */
    var frac = 0f
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = h / 2f
        paint.color = track
        rect.set(0f, 0f, w, h)
        c.drawRoundRect(rect, r, r, paint)
        paint.color = fill
        if (frac < 0f) {
            // Sliding segment for the indeterminate phase.
            val seg = w * 0.32f
            // Each 1300 ms the segment moves from fully off the left edge to fully off the right;
            // e.g. w 1000 gives seg 320 and, at 650 ms, x = -320 + 1320 * 0.5 = 340.
            val x = -seg + (w + seg) * (SystemClock.uptimeMillis() % 1300L / 1300f)
            c.save()
            c.clipRect(0f, 0f, w, h)
            rect.set(x, 0f, x + seg, h)
            c.drawRoundRect(rect, r, r, paint)
            c.restore()
            postInvalidateOnAnimation()
        } else if (frac > 0f) {
            // Never narrower than the bar's height, so a small fill stays a
            // rounded nub.
            rect.set(0f, 0f, max(h, w * min(1f, frac)), h)
            c.drawRoundRect(rect, r, r, paint)
        }
    }
}
