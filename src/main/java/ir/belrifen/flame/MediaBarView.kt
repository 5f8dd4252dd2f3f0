/*
 * Draws a media bar whose rounded background is overlaid with a faint accent fill covering a
 * fraction of its width, ending in a stronger 2dp edge strip. setFrac clamps and stores the
 * fraction and invalidates the view. onDraw clips to the rounded shape before painting.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.LinearLayout

// نوار پخش: پس‌زمینهٔ سطح + پرشدن لبه‌گِرد تا کسری از پیشرفت درس.
// clip روی canvas (نه خودِ wrapper) تا فرزندها نشکسته بمانند.
class MediaBarView(ctx: Context, private val ui: Ui, private val p: Palette) : LinearLayout(ctx) {
    private var frac = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val rect = RectF()

    init {
        orientation = VERTICAL
        setWillNotDraw(false) // onDraw پرشدگی
        background = ui.rounded(p.surface, 16, p.accent, 1)
        setPadding(ui.dp(12), ui.dp(7), ui.dp(8), ui.dp(7))
    }

    fun setFrac(f: Float) {
        val v = f.coerceIn(0f, 1f)
        // Changes under 0.0005 are ignored to skip redraws; going from 0.4 to 0.4003 keeps the old
        // fill.
        if (kotlin.math.abs(v - frac) < 0.0005f) return
        frac = v
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (frac > 0f && width > 0) {
            val r = ui.dp(16).toFloat()
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            clip.reset()
            clip.addRoundRect(rect, r, r, Path.Direction.CW)
            c.save()
            c.clipPath(clip)
            // پرشدگی کم‌رنگ accent تا frac + نوار پررنگ‌تر در لبه.
            paint.color = (p.accent and 0x00FFFFFF) or 0x44000000
            c.drawRect(0f, 0f, width * frac, height.toFloat(), paint)
            paint.color = (p.accent and 0x00FFFFFF) or 0xAA000000.toInt()
            // maxOf keeps the strip from starting left of zero when the fill is narrower than 2dp.
            c.drawRect(maxOf(0f, width * frac - ui.dp(2)), 0f, width * frac, height.toFloat(), paint)
            c.restore()
        }
        super.onDraw(c)
    }
}
