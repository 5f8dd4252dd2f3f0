/*
 * Collects one touch stroke in pixels, previews it over an offscreen layer bitmap, and on lift
 * turns it into a JSON item with 0..1 coordinates that is passed to RoomBoard.addLocal. refresh
 * then draws RoomBoard.items into the layer, either appending only new items or rebuilding
 * everything. drawnRev and drawnCount record how much of the list the layer already shows. The
 * eraser clears layer pixels live during the gesture and is also saved as an item, so a rebuild
 * repeats the clearing. The layer exists only after onSizeChanged gives a positive size.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject

// Whiteboard drawing surface with a bitmap layer.
// • Points are collected while finger is on screen (pen-colored preview).
// • On lift, the points are converted to NORMALIZED 0..1 coordinates (survives
//   resolution/portrait↔landscape changes), saved as one item, and baked into
//   the bitmap layer. NO re-rendering on every move → strokes/eraser don't disappear.
class BoardView(ctx: Context) : View(ctx) {

    var canWrite = false          // allowed to draw
    var penColor = 0xFF34D399.toInt()
    var penWidth = 4f
    var eraser = false

    private val density = ctx.resources.displayMetrics.density

    private var layerBmp: Bitmap? = null
    private var layerCv: Canvas? = null
    /**
     * Board revision the layer was last fully rebuilt for; refresh compares it with RoomBoard.rev.
     */
    private var drawnRev = -1
    private var drawnCount = 0    // items baked into the layer so far

    private val bgPaint = Paint().apply { color = 0xFF0D1220.toInt() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val imgPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val clear = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val path = Path()
    private val dst = RectF()

    private var drawing = false
    private var lastX = 0f; private var lastY = 0f
    private val cur = ArrayList<Float>()   // x,y float pairs during current stroke (pixels)

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        layerBmp?.recycle()
        if (w > 0 && h > 0) {
            layerBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            layerCv = Canvas(layerBmp!!)
        } else { layerBmp = null; layerCv = null }
        // The new bitmap is blank, so resetting drawnRev makes refresh redraw every item instead
        // of appending only new ones.
        drawnRev = -1; refresh()     // re-bake in the new size
    }

    private fun setPaint(color: Int, w: Float, erase: Boolean) {
        // Width is scaled from dp to pixels by density and quadrupled for the eraser, e.g.
        // penWidth 4 at density 2.5 gives 10 px, or 40 px when erasing.
        paint.strokeWidth = w * density * (if (erase) 4f else 1f)
        paint.color = color
        // CLEAR makes the covered pixels transparent; the paint is shared, so the mode must be
        // reset to null for normal strokes.
        paint.xfermode = if (erase) clear else null
    }

    private fun drawItem(cv: Canvas, it: RoomBoard.Item) {
        val W = width.toFloat(); val H = height.toFloat()
        // 🖼️ Image item → draw its bitmap in the rectangle (normalized).
        val b = it.bmp
        if (b != null) {
            // Rectangle fields are fractions of the view, e.g. bx 0.1, bw 0.5 and W 1000 give left
            // 100 and right 600.
            dst.set(it.bx * W, it.by * H, (it.bx + it.bw) * W, (it.by + it.bh) * H)
            cv.drawBitmap(b, null, dst, imgPaint)
            return
        }
        // pts holds flat x,y pairs; a single pair is drawn as a round-capped dot because a path
        // with only moveTo draws nothing.
        val n = it.pts.size / 2
        if (n < 1) return
        setPaint(it.color, it.width, it.eraser)
        if (n == 1) { cv.drawPoint(it.pts[0] * W, it.pts[1] * H, paint) }
        else {
            path.reset()
            path.moveTo(it.pts[0] * W, it.pts[1] * H)
            for (k in 1 until n) path.lineTo(it.pts[k*2] * W, it.pts[k*2+1] * H)
            cv.drawPath(path, paint)
        }
    }

    // Bake items into the layer — incrementally while the revision is unchanged,
    // to keep drawing smooth as strokes pile up. Full rebuild when the revision
    // changed or size changed.
    fun refresh() {
        val cv = layerCv ?: return
        val bmp = layerBmp ?: return
        val list = RoomBoard.items
        // A list shorter than drawnCount means items were removed, which also forces a full
        // rebuild.
        if (drawnRev != RoomBoard.rev || drawnCount > list.size) {
            bmp.eraseColor(Color.TRANSPARENT)
            for (it in list) drawItem(cv, it)
            drawnRev = RoomBoard.rev; drawnCount = list.size
        } else if (drawnCount < list.size) {
            for (i in drawnCount until list.size) drawItem(cv, list[i])
            drawnCount = list.size
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        // Erased, transparent areas of the layer let the background fill show through.
        layerBmp?.let { c.drawBitmap(it, 0f, 0f, null) }
        // Preview of current stroke in the pen color.
        if (drawing && !eraser && cur.size >= 4) {
            setPaint(penColor, penWidth, false)
            path.reset(); path.moveTo(cur[0], cur[1])
            var i = 2; while (i + 1 < cur.size) { path.lineTo(cur[i], cur[i+1]); i += 2 }
            c.drawPath(path, paint)
        } else if (drawing && !eraser && cur.size == 2) {
            setPaint(penColor, penWidth, false)
            c.drawPoint(cur[0], cur[1], paint)
        }
    }

    private fun addPoint(x: Float, y: Float) {
        // Clamping keeps the normalized values in commit within 0..1.
        val px = x.coerceIn(0f, width.toFloat()); val py = y.coerceIn(0f, height.toFloat())
        val n = cur.size
        if (n >= 2) {
            val dx = px - cur[n-2]; val dy = py - cur[n-1]
            // Squared distance below 0.25·density² means less than 0.5 dp, e.g. 1 px at density 2,
            // so the point is dropped.
            if (dx*dx + dy*dy < 0.25f * density * density) return   // too close → skip
        }
        // Limits a stroke to 6000 points.
        if (n < 12000) { cur.add(px); cur.add(py) }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!canWrite) return false
        if (width <= 0 || height <= 0) return false   // not measured yet → ignore
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture mid-stroke.
                parent?.requestDisallowInterceptTouchEvent(true)
                drawing = true; cur.clear(); addPoint(e.x, e.y)
                lastX = e.x; lastY = e.y
                if (eraser) eraseSeg(e.x, e.y, e.x, e.y)
                invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> if (drawing) {
                // One MOVE can batch several samples; walking them in order keeps fast strokes and
                // erasing continuous.
                for (h in 0 until e.historySize) {     // erase through historical points
                    val hx = e.getHistoricalX(h); val hy = e.getHistoricalY(h)
                    addPoint(hx, hy)
                    if (eraser) eraseSeg(lastX, lastY, hx, hy)
                    lastX = hx; lastY = hy
                }
                addPoint(e.x, e.y)
                if (eraser) eraseSeg(lastX, lastY, e.x, e.y)
                lastX = e.x; lastY = e.y
                invalidate(); return true
            }
            // A cancelled gesture is committed like a normal lift.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (drawing) {
                drawing = false; commit(); return true
            }
        }
        // Returning true for other actions keeps this view receiving the gesture.
        return true
    }

    // Eraser: erase directly from the bitmap with CLEAR — while finger moves.
    private fun eraseSeg(x1: Float, y1: Float, x2: Float, y2: Float) {
        val cv = layerCv ?: return
        // The color has no effect under CLEAR; the width matches setPaint's eraser scaling, so a
        // later rebuild clears the same band.
        setPaint(Color.TRANSPARENT, penWidth, true)
        cv.drawLine(x1, y1, x2, y2, paint)
    }

    // Commit current stroke → item (normalized coordinates). Eraser has already
    // cleared the bitmap live.
    private fun commit() {
        val W = width.toFloat(); val H = height.toFloat()
        // An empty stroke, or a view without size, leaves nothing to save.
        if (cur.size < 2 || W <= 0f || H <= 0f) { cur.clear(); invalidate(); return }
        val arr = JSONArray()
        var i = 0
        while (i + 1 < cur.size) {
            // x 512 on a 1024 px wide view becomes 0.5, rounded to four decimals.
            val nx = Math.round(cur[i] / W * 10000f) / 10000.0      // 0..1, 4 decimals
            val ny = Math.round(cur[i+1] / H * 10000f) / 10000.0
            arr.put(JSONArray().put(nx).put(ny))
            i += 2
        }
        cur.clear()
        val o = JSONObject()
            .put("c", String.format("#%06x", penColor and 0xFFFFFF))
            .put("w", penWidth.toInt())
            .put("e", if (eraser) 1 else 0)
            .put("p", arr)
        RoomBoard.addLocal(o)
        refresh()
    }
}
