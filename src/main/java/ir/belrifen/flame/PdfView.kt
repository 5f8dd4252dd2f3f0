/*
 * Shows one page bitmap fitted and centred in the view, with pinch and double-tap zoom between 1x
 * and 4x and dragging while zoomed. Touches go to a ScaleGestureDetector and a GestureDetector.
 * Both change the shared scale and tx/ty offsets, either through zoomAt or directly. clamp then
 * keeps the page covering the view, and invalidate redraws. onDraw applies the offset and scale on
 * top of its fit-and-centre transform. setPage resets the zoom for a new bitmap, and onSizeChanged
 * passes a render width to RoomBoard.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

/**
 * زوم با دو انگشت و دوبار ضربه، و جابه‌جایی صفحه وقتی زوم بیشتر از ۱ است.
 */
class PdfView(ctx: Context) : View(ctx) {
    private var bmp: Bitmap? = null
    /**
     * Zoom factor, kept in 1..4 by zoomAt; tx and ty are the canvas translation in view pixels,
     * applied before scaling.
     */
    private var scale = 1f
    private var tx = 0f
    private var ty = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val src = RectF()
    private val dst = RectF()

    fun setPage(b: Bitmap?) {
        // Compares by reference, so passing the same bitmap again keeps the current zoom and pan.
        if (b != bmp) {
            bmp = b
            scale = 1f
            tx = 0f
            ty = 0f
            invalidate()
        }
    }

    private val scaler = ScaleGestureDetector(
        ctx,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                zoomAt(scale * d.scaleFactor, d.focusX, d.focusY)
                return true
            }
        }
    )

    private val gestures = GestureDetector(
        ctx,
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true here lets the detector go on reporting scrolls and double taps for
            // this gesture.
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Toggles: above 1.2x it zooms back to 1x, otherwise to 2.5x around the tapped
                // point.
                if (scale > 1.2f) zoomAt(1f, e.x, e.y) else zoomAt(2.5f, e.x, e.y)
                return true
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                dx: Float,
                dy: Float
            ): Boolean {
                // Panning is skipped during a pinch so the two detectors don't both move the page.
                if (scaler.isInProgress) return true
                // dx and dy are the distance scrolled since the last event, opposite to finger
                // motion, so they are subtracted.
                tx -= dx
                ty -= dy
                clamp()
                invalidate()
                return true
            }
        }
    )

    private fun zoomAt(newScale: Float, fx: Float, fy: Float) {
        val s = newScale.coerceIn(1f, 4f)
        val ratio = s / scale
        // Keeps the content point under the focus fixed: with scale 1, tx 0, fx 100 and new scale
        // 2, tx becomes 100 - 100*2 = -100, and content x 100 is then drawn at -100 + 100*2 = 100.
        tx = fx - (fx - tx) * ratio
        ty = fy - (fy - ty) * ratio
        scale = s
        clamp()
        invalidate()
    }

    private fun clamp() {
        val w = width.toFloat()
        val h = height.toFloat()
        // At 1x, or before layout, the page is never offset.
        if (scale <= 1f) {
            tx = 0f
            ty = 0f
            return
        }
        // Scaled content spans w*scale pixels starting at tx, so tx must lie in [w - w*scale, 0]
        // to cover the view; with w 1000 and scale 2 that range is -1000..0.
        val minX = w - w * scale
        val minY = h - h * scale
        tx = tx.coerceIn(minX, 0f)
        ty = ty.coerceIn(minY, 0f)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // عرض رندر صفحه ۱.۶ برابر عرض view و حداکثر ۲۰۰۰ پیکسل است.
        if (w > 0) RoomBoard.renderWidth = kotlin.math.min(2000, Math.round(w * 1.6f))
        // Re-clamps because the allowed offset range depends on the new size.
        clamp()
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(0xFF1A1D26.toInt())
        val b = bmp ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return
        // Fits the whole bitmap inside the view and centres it: a 2000x2800 page in a 1000x1600
        // view gets fit 0.5, size 1000x1400 and py 100.
        val fit = min(vw / b.width, vh / b.height)
        val bw = b.width * fit
        val bh = b.height * fit
        val px = (vw - bw) / 2f
        val py = (vh - bh) / 2f
        c.save()
        // Translation comes before scale, so tx and ty are in screen pixels, matching the math in
        // zoomAt and clamp.
        c.translate(tx, ty)
        c.scale(scale, scale)
        src.set(0f, 0f, b.width.toFloat(), b.height.toFloat())
        dst.set(px, py, px + bw, py + bh)
        c.drawBitmap(b, null, dst, paint)
        c.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // Stops parent views from taking over the gesture, so drags and pinches stay with the
            // page.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        // Always consumes the event, so the view keeps receiving the rest of every gesture.
        return true
    }
}
