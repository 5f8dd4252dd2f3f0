/*
 * Draws one of a fixed set of line icons for an `Icon` value, using the color it is given. Every
 * coordinate is a fraction of the view's smaller side, so each icon scales with the view. All
 * icons share one `Paint`, two `Path` objects and one `RectF`. These are reset or overwritten on
 * every draw, so nothing is allocated while drawing. Each `when` branch sets its paint style
 * before its first draw call. Some branches then switch to fill partway through, which is why the
 * order of steps inside a branch matters.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Procedural vector icon drawn with Android Canvas.
 * Crisp at any size, themed by color.
 */
class IconView(ctx: Context, private val icon: Icon, private val color: Int) : View(ctx) {

    /**
     * Shared by every branch, and its style, stroke width, cap and join are left as the last draw
     * set them, so each branch must set the style it needs before it draws.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for each branch's main outline, so every branch that draws with it calls `reset()`
     * first to drop the segments from the previous frame.
     */
    private val path = Path()
    /**
     * Second reusable path, for a detail drawn with different settings or for the cutter shape in
     * `Path.op`.
     */
    private val path2 = Path()
    /**
     * Reused bounds for rounded rects and arcs, overwritten with `set()` right before each use.
     */
    private val rect = RectF()

    /**
     * Switches the shared paint to round-capped, round-joined outlines whose width is 7.5% of `s`;
     * for a 48 px icon that is 3.6 px.
     */
    private fun stroke(s: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = s * 0.075f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    /**
     * Every branch draws inside a square of side `s` centered in the view. Most offsets stay
     * within ±0.37·s, so strokes stay inside that square. A 200×100 view gives s = 100 and a
     * 100×100 icon centered at (100, 50).
     */
    override fun onDraw(canvas: Canvas) {
        val s = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // Only the color is applied once here; style and width are the branches' job.
        paint.color = color

        // Pairs of values share one branch. SOCIAL and SUPPORT differ only in their dot count,
        // LIVE and AUTO split inside the branch, and LOCK and KEY draw the same shape.
        when (icon) {
            // Three separate subpaths, each started by `moveTo`: the roof, the walls, and the door
            // cut into the bottom wall. The walls start 0.08·s above center, so they meet the
            // roof's slopes.
            Icon.HOME -> {
                stroke(s)
                path.reset()
                path.moveTo(cx - s * .34f, cy)
                path.lineTo(cx, cy - s * .32f)
                path.lineTo(cx + s * .34f, cy)
                path.moveTo(cx - s * .24f, cy - s * .08f)
                path.lineTo(cx - s * .24f, cy + s * .30f)
                path.lineTo(cx + s * .24f, cy + s * .30f)
                path.lineTo(cx + s * .24f, cy - s * .08f)
                path.moveTo(cx - s * .07f, cy + s * .30f)
                path.lineTo(cx - s * .07f, cy + s * .12f)
                path.lineTo(cx + s * .07f, cy + s * .12f)
                path.lineTo(cx + s * .07f, cy + s * .30f)
                canvas.drawPath(path, paint)
            }
            // The clip tab spans 0.37·s to 0.25·s above center and crosses the board's top edge at
            // 0.30·s, so it sits over that edge.
            Icon.EXAMS -> {
                stroke(s)
                rect.set(cx - s * .24f, cy - s * .30f, cx + s * .24f, cy + s * .32f)
                canvas.drawRoundRect(rect, s * .06f, s * .06f, paint)
                rect.set(cx - s * .10f, cy - s * .37f, cx + s * .10f, cy - s * .25f)
                canvas.drawRoundRect(rect, s * .04f, s * .04f, paint)
                path.reset()
                path.moveTo(cx - s * .11f, cy + s * .02f)
                path.lineTo(cx - s * .02f, cy + s * .12f)
                path.lineTo(cx + s * .13f, cy - s * .08f)
                canvas.drawPath(path, paint)
            }
            // A rounded body on the left and a closed four-point lens on the right, 0.06·s apart.
            Icon.CLASSES -> {
                stroke(s)
                rect.set(cx - s * .34f, cy - s * .20f, cx + s * .08f, cy + s * .20f)
                canvas.drawRoundRect(rect, s * .07f, s * .07f, paint)
                path.reset()
                path.moveTo(cx + s * .14f, cy - s * .06f)
                path.lineTo(cx + s * .34f, cy - s * .18f)
                path.lineTo(cx + s * .34f, cy + s * .18f)
                path.lineTo(cx + s * .14f, cy + s * .06f)
                path.close()
                canvas.drawPath(path, paint)
            }
            // The outer shape is four cubic segments that start and end at the bottom point cy +
            // 0.36·s, so `close()` adds no visible segment.
            Icon.FLAME -> {
                stroke(s)
                path.reset()
                path.moveTo(cx, cy + s * .36f)
                path.cubicTo(cx - s * .22f, cy + s * .36f, cx - s * .28f, cy + s * .14f, cx - s * .20f, cy - s * .04f)
                path.cubicTo(cx - s * .16f, cy - s * .12f, cx - s * .08f, cy - s * .18f, cx - s * .06f, cy - s * .34f)
                path.cubicTo(cx + s * .12f, cy - s * .22f, cx + s * .30f, cy, cx + s * .26f, cy + s * .16f)
                path.cubicTo(cx + s * .22f, cy + s * .30f, cx + s * .12f, cy + s * .36f, cx, cy + s * .36f)
                path.close()
                canvas.drawPath(path, paint)
                // The inner tongue is a separate teardrop. It runs from cy + 0.30·s up to cy +
                // 0.02·s and back, with control points mirrored about cx.
                path2.reset(); path2.moveTo(cx, cy + s * .30f)
                path2.cubicTo(cx - s * .09f, cy + s * .26f, cx - s * .10f, cy + s * .14f, cx, cy + s * .02f)
                path2.cubicTo(cx + s * .10f, cy + s * .12f, cx + s * .10f, cy + s * .26f, cx, cy + s * .30f)
                path2.close()
                // The width is narrowed only after the outer outline is drawn, so the outer flame
                // keeps the 0.075·s stroke and the inner one uses 0.06·s.
                paint.strokeWidth = s * .06f
                canvas.drawPath(path2, paint)
            }
            // Fill only, with no outline. `stroke()` is not called, so the style is set here
            // directly.
            Icon.MOON -> {
                paint.style = Paint.Style.FILL
                path.reset(); path.addCircle(cx, cy, s * .28f, Path.Direction.CW)
                path2.reset(); path2.addCircle(cx + s * .14f, cy - s * .10f, s * .24f, Path.Direction.CW)
                // `op` writes its result into `path`, leaving the base circle minus the cutter.
                // With s = 100, the cutter of radius 24 sits 14 right and 10 up from the radius-28
                // base, so a crescent remains on the lower left.
                path.op(path2, Path.Op.DIFFERENCE)
                canvas.drawPath(path, paint)
            }
            // The filled core is drawn before `stroke()` runs, because `stroke()` switches the
            // style to outline for the rays.
            Icon.SUN -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy, s * .15f, paint)
                stroke(s)
                for (i in 0 until 8) {
                    // Eight rays at 45° steps, each running from radius 0.25·s to 0.36·s. At i =
                    // 2, a = π/2 gives cos 0 and sin 1, so the ray points straight down, because
                    // canvas y grows downward.
                    val a = i * Math.PI / 4
                    val c = cos(a).toFloat(); val sn = sin(a).toFloat()
                    canvas.drawLine(cx + c * s * .25f, cy + sn * s * .25f, cx + c * s * .36f, cy + sn * s * .36f, paint)
                }
            }
            // One continuous path traces the left page, then the right page, and returns to the
            // top of the spine. The final `lineTo` draws the spine down to cy + 0.28·s.
            Icon.LEARN -> {
                stroke(s)
                path.reset()
                path.moveTo(cx, cy - s * .20f)
                path.cubicTo(cx - s * .10f, cy - s * .28f, cx - s * .26f, cy - s * .28f, cx - s * .34f, cy - s * .24f)
                path.lineTo(cx - s * .34f, cy + s * .24f)
                path.cubicTo(cx - s * .26f, cy + s * .20f, cx - s * .10f, cy + s * .20f, cx, cy + s * .28f)
                path.cubicTo(cx + s * .10f, cy + s * .20f, cx + s * .26f, cy + s * .20f, cx + s * .34f, cy + s * .24f)
                path.lineTo(cx + s * .34f, cy - s * .24f)
                path.cubicTo(cx + s * .26f, cy - s * .28f, cx + s * .10f, cy - s * .28f, cx, cy - s * .20f)
                path.lineTo(cx, cy + s * .28f)
                canvas.drawPath(path, paint)
            }
            // The bubble is a rounded rect. The tail is an open two-segment line hanging from its
            // bottom edge between x = −0.14·s and +0.02·s.
            Icon.SOCIAL, Icon.SUPPORT -> {
                stroke(s)
                rect.set(cx - s * .32f, cy - s * .26f, cx + s * .32f, cy + s * .16f)
                path.reset(); path.addRoundRect(rect, s * .10f, s * .10f, Path.Direction.CW)
                canvas.drawPath(path, paint)
                path2.reset()
                path2.moveTo(cx - s * .14f, cy + s * .16f)
                path2.lineTo(cx - s * .20f, cy + s * .32f)
                path2.lineTo(cx + s * .02f, cy + s * .16f)
                canvas.drawPath(path2, paint)
                // The switch to fill comes after both outlines, so only the dots are filled.
                paint.style = Paint.Style.FILL
                // Dot offsets are fractions of `s` from center: three at −0.14, 0 and 0.14 for
                // SUPPORT, two at ±0.08 otherwise.
                val dots = if (icon == Icon.SUPPORT) floatArrayOf(-.14f, 0f, .14f) else floatArrayOf(-.08f, .08f)
                for (dx in dots.indices) canvas.drawCircle(cx + dots[dx] * s, cy - s * .05f, s * .035f, paint)
            }
            // A head circle above center, with one open cubic curve below it for the shoulders.
            Icon.USER -> {
                stroke(s)
                canvas.drawCircle(cx, cy - s * .12f, s * .14f, paint)
                path.reset()
                path.moveTo(cx - s * .30f, cy + s * .32f)
                path.cubicTo(cx - s * .28f, cy + s * .08f, cx + s * .28f, cy + s * .08f, cx + s * .30f, cy + s * .32f)
                canvas.drawPath(path, paint)
            }
            // The ticket outline runs clockwise from top left. Each short side has a cubic notch
            // bulging 0.10·s inward between y = ±0.06·s.
            Icon.TICKET -> {
                stroke(s)
                path.reset()
                path.moveTo(cx - s * .34f, cy - s * .18f)
                path.lineTo(cx + s * .34f, cy - s * .18f)
                path.lineTo(cx + s * .34f, cy - s * .06f)
                path.cubicTo(cx + s * .24f, cy - s * .06f, cx + s * .24f, cy + s * .06f, cx + s * .34f, cy + s * .06f)
                path.lineTo(cx + s * .34f, cy + s * .18f)
                path.lineTo(cx - s * .34f, cy + s * .18f)
                path.lineTo(cx - s * .34f, cy + s * .06f)
                path.cubicTo(cx - s * .24f, cy + s * .06f, cx - s * .24f, cy - s * .06f, cx - s * .34f, cy - s * .06f)
                path.close()
                canvas.drawPath(path, paint)
                // The tear line sits 0.06·s right of center, inset 0.06·s from the top and bottom
                // edges.
                canvas.drawLine(cx + s * .06f, cy - s * .12f, cx + s * .06f, cy + s * .12f, paint)
            }
            // Two binding lines start at cy − 0.34·s, above the box top at −0.24·s, so they poke
            // out of the box.
            Icon.CALENDAR -> {
                stroke(s)
                rect.set(cx - s * .30f, cy - s * .24f, cx + s * .30f, cy + s * .30f)
                canvas.drawRoundRect(rect, s * .06f, s * .06f, paint)
                canvas.drawLine(cx - s * .30f, cy - s * .08f, cx + s * .30f, cy - s * .08f, paint)
                canvas.drawLine(cx - s * .14f, cy - s * .34f, cx - s * .14f, cy - s * .18f, paint)
                canvas.drawLine(cx + s * .14f, cy - s * .34f, cx + s * .14f, cy - s * .18f, paint)
            }
            // The stand runs down from the screen's bottom edge at +0.14·s, and the base bar is
            // 0.02·s below its end.
            Icon.MONITOR -> {
                stroke(s)
                rect.set(cx - s * .34f, cy - s * .26f, cx + s * .34f, cy + s * .14f)
                canvas.drawRoundRect(rect, s * .05f, s * .05f, paint)
                canvas.drawLine(cx, cy + s * .14f, cx, cy + s * .28f, paint)
                canvas.drawLine(cx - s * .14f, cy + s * .30f, cx + s * .14f, cy + s * .30f, paint)
            }
            // A closed shield outline. The check mark goes in `path2` so it is stroked as a
            // separate open line.
            Icon.SHIELD -> {
                stroke(s)
                path.reset()
                path.moveTo(cx, cy - s * .34f)
                path.lineTo(cx + s * .28f, cy - s * .22f)
                path.cubicTo(cx + s * .28f, cy + s * .08f, cx + s * .16f, cy + s * .26f, cx, cy + s * .34f)
                path.cubicTo(cx - s * .16f, cy + s * .26f, cx - s * .28f, cy + s * .08f, cx - s * .28f, cy - s * .22f)
                path.close()
                canvas.drawPath(path, paint)
                path2.reset()
                path2.moveTo(cx - s * .11f, cy); path2.lineTo(cx - s * .02f, cy + s * .09f)
                path2.lineTo(cx + s * .13f, cy - s * .08f)
                canvas.drawPath(path2, paint)
            }
            Icon.LOCK, Icon.KEY -> {
                stroke(s)
                rect.set(cx - s * .26f, cy - s * .04f, cx + s * .26f, cy + s * .32f)
                canvas.drawRoundRect(rect, s * .06f, s * .06f, paint)
                rect.set(cx - s * .16f, cy - s * .32f, cx + s * .16f, cy + s * .02f)
                // Canvas angles run clockwise from 3 o'clock, so a 180° sweep from 180° passes
                // through 270° and draws the top half. The arc's box is centered 0.15·s above cy,
                // so its ends sit at y = −0.15·s, where the two legs start.
                canvas.drawArc(rect, 180f, 180f, false, paint)
                canvas.drawLine(cx - s * .16f, cy - s * .15f, cx - s * .16f, cy - s * .04f, paint)
                canvas.drawLine(cx + s * .16f, cy - s * .15f, cx + s * .16f, cy - s * .04f, paint)
                // Fill is set only after all outlines, for the keyhole dot.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy + s * .14f, s * .04f, paint)
            }
            // The pocket extends to +0.34·s, past the body's right edge at +0.30·s. The diagonal
            // strap runs above the body's top edge.
            Icon.WALLET -> {
                stroke(s)
                rect.set(cx - s * .34f, cy - s * .22f, cx + s * .30f, cy + s * .28f)
                canvas.drawRoundRect(rect, s * .07f, s * .07f, paint)
                rect.set(cx + s * .04f, cy - s * .04f, cx + s * .34f, cy + s * .12f)
                canvas.drawRoundRect(rect, s * .05f, s * .05f, paint)
                canvas.drawLine(cx - s * .26f, cy - s * .22f, cx + s * .14f, cy - s * .32f, paint)
            }
            // An open bracket for the door, a shaft from −0.10·s to +0.32·s, and an arrowhead
            // whose tip is the shaft's right end.
            Icon.LOGOUT -> {
                stroke(s)
                path.reset()
                path.moveTo(cx - s * .04f, cy - s * .30f)
                path.lineTo(cx - s * .30f, cy - s * .30f)
                path.lineTo(cx - s * .30f, cy + s * .30f)
                path.lineTo(cx - s * .04f, cy + s * .30f)
                canvas.drawPath(path, paint)
                canvas.drawLine(cx - s * .10f, cy, cx + s * .32f, cy, paint)
                path2.reset()
                path2.moveTo(cx + s * .18f, cy - s * .14f)
                path2.lineTo(cx + s * .32f, cy)
                path2.lineTo(cx + s * .18f, cy + s * .14f)
                canvas.drawPath(path2, paint)
            }
            // The stem runs below center and the filled dot sits above it. Fill comes last, so the
            // ring and stem stay outlines.
            Icon.INFO -> {
                stroke(s)
                canvas.drawCircle(cx, cy, s * .32f, paint)
                canvas.drawLine(cx, cy - s * .02f, cx, cy + s * .18f, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy - s * .14f, s * .04f, paint)
            }
            Icon.BELL -> {
                stroke(s)
                path.reset()
                path.moveTo(cx - s * .26f, cy + s * .18f)
                path.lineTo(cx - s * .20f, cy + s * .08f)
                path.lineTo(cx - s * .20f, cy - s * .06f)
                path.cubicTo(cx - s * .20f, cy - s * .32f, cx + s * .20f, cy - s * .32f, cx + s * .20f, cy - s * .06f)
                path.lineTo(cx + s * .20f, cy + s * .08f)
                path.lineTo(cx + s * .26f, cy + s * .18f)
                path.close()
                canvas.drawPath(path, paint)
                canvas.drawLine(cx - s * .06f, cy + s * .28f, cx + s * .06f, cy + s * .28f, paint)
            }
            // A stroked ring holding four filled dots. The last dot has radius 0.07·s instead of
            // 0.05·s.
            Icon.PALETTE -> {
                stroke(s)
                canvas.drawCircle(cx, cy, s * .32f, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx - s * .14f, cy - s * .08f, s * .05f, paint)
                canvas.drawCircle(cx + s * .02f, cy - s * .17f, s * .05f, paint)
                canvas.drawCircle(cx + s * .16f, cy - s * .04f, s * .05f, paint)
                canvas.drawCircle(cx - s * .04f, cy + s * .14f, s * .07f, paint)
            }
            // The triangle path is built while the style is still stroke, but only the style at
            // draw time counts, so it is drawn filled.
            Icon.PLAY -> {
                stroke(s)
                canvas.drawCircle(cx, cy, s * .32f, paint)
                path.reset()
                path.moveTo(cx - s * .08f, cy - s * .14f)
                path.lineTo(cx + s * .14f, cy)
                path.lineTo(cx - s * .08f, cy + s * .14f)
                path.close()
                paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)
            }
            Icon.REFRESH -> {
                stroke(s)
                rect.set(cx - s * .28f, cy - s * .28f, cx + s * .28f, cy + s * .28f)
                // The sweep goes from −60° (upper right) through 290° to 230° (upper left),
                // leaving a 70° gap across the top. The arrowhead is drawn near the −60° end.
                canvas.drawArc(rect, -60f, 290f, false, paint)
                path.reset()
                path.moveTo(cx + s * .10f, cy - s * .34f)
                path.lineTo(cx + s * .20f, cy - s * .22f)
                path.lineTo(cx + s * .06f, cy - s * .16f)
                canvas.drawPath(path, paint)
            }
            Icon.WIDGET -> {
                stroke(s)
                // A 2×2 grid of 0.26·s squares stepped 0.34·s apart, leaving 0.08·s gaps. For dx =
                // 1 the left edge is cx − 0.30·s + 0.34·s = cx + 0.04·s and the right edge is cx +
                // 0.30·s.
                for (dx in 0..1) for (dy in 0..1) {
                    val l = cx - s * .30f + dx * s * .34f
                    val t = cy - s * .30f + dy * s * .34f
                    rect.set(l, t, l + s * .26f, t + s * .26f)
                    canvas.drawRoundRect(rect, s * .05f, s * .05f, paint)
                }
            }
            // A tall rounded body with a short line near the bottom as the home bar.
            Icon.PHONE -> {
                stroke(s)
                rect.set(cx - s * .18f, cy - s * .34f, cx + s * .18f, cy + s * .34f)
                canvas.drawRoundRect(rect, s * .07f, s * .07f, paint)
                canvas.drawLine(cx - s * .05f, cy + s * .24f, cx + s * .05f, cy + s * .24f, paint)
            }
            // Two axes form an L. Three bars stand on a shared baseline at +0.18·s and rise
            // 0.16·s, 0.30·s and 0.44·s.
            Icon.CHART -> {
                stroke(s)
                canvas.drawLine(cx - s * .32f, cy - s * .32f, cx - s * .32f, cy + s * .30f, paint)
                canvas.drawLine(cx - s * .32f, cy + s * .30f, cx + s * .34f, cy + s * .30f, paint)
                canvas.drawLine(cx - s * .14f, cy + s * .18f, cx - s * .14f, cy + s * .02f, paint)
                canvas.drawLine(cx + s * .04f, cy + s * .18f, cx + s * .04f, cy - s * .12f, paint)
                canvas.drawLine(cx + s * .22f, cy + s * .18f, cx + s * .22f, cy - s * .26f, paint)
            }
            Icon.MIC -> {
                stroke(s)
                rect.set(cx - s * .12f, cy - s * .36f, cx + s * .12f, cy + s * .08f)
                // The corner radius 0.12·s is half the 0.24·s width, so the ends are full
                // semicircles and the body reads as a capsule.
                canvas.drawRoundRect(rect, s * .12f, s * .12f, paint)
                rect.set(cx - s * .24f, cy - s * .16f, cx + s * .24f, cy + s * .22f)
                // A sweep from 0° to 180° clockwise covers the lower half of the box, forming the
                // holder under the capsule.
                canvas.drawArc(rect, 0f, 180f, false, paint)
                canvas.drawLine(cx, cy + s * .22f, cx, cy + s * .36f, paint)
                canvas.drawLine(cx - s * .12f, cy + s * .36f, cx + s * .12f, cy + s * .36f, paint)
            }
            // Two segments that share the point (−0.08·s, +0.20·s) as the check's bottom corner.
            Icon.CHECK -> {
                stroke(s)
                canvas.drawLine(cx - s * .26f, cy + s * .02f, cx - s * .08f, cy + s * .20f, paint)
                canvas.drawLine(cx - s * .08f, cy + s * .20f, cx + s * .28f, cy - s * .18f, paint)
            }
            // Two diagonals of equal length crossing at the center.
            Icon.CLOSE -> {
                stroke(s)
                canvas.drawLine(cx - s * .22f, cy - s * .22f, cx + s * .22f, cy + s * .22f, paint)
                canvas.drawLine(cx + s * .22f, cy - s * .22f, cx - s * .22f, cy + s * .22f, paint)
            }
            // The shaft and both barbs meet at the tip, cy − 0.28·s.
            Icon.ARROW_UP -> {
                stroke(s)
                canvas.drawLine(cx, cy + s * .28f, cx, cy - s * .28f, paint)
                canvas.drawLine(cx - s * .22f, cy - s * .06f, cx, cy - s * .28f, paint)
                canvas.drawLine(cx + s * .22f, cy - s * .06f, cx, cy - s * .28f, paint)
            }
            // Fill only, with no outline. The style is set directly because `stroke()` is never
            // called in this branch.
            Icon.STOP -> {
                paint.style = Paint.Style.FILL
                rect.set(cx - s * .20f, cy - s * .20f, cx + s * .20f, cy + s * .20f)
                canvas.drawRoundRect(rect, s * .05f, s * .05f, paint)
            }
            // Two 0.56·s bars crossing at the center.
            Icon.PLUS -> {
                stroke(s)
                canvas.drawLine(cx - s * .28f, cy, cx + s * .28f, cy, paint)
                canvas.drawLine(cx, cy - s * .28f, cx, cy + s * .28f, paint)
            }
            // The lid line and handle come first. The body is an open path that narrows from
            // ±0.22·s at the top to ±0.18·s at the bottom, with two slats inside.
            Icon.TRASH -> {
                stroke(s)
                canvas.drawLine(cx - s * .30f, cy - s * .22f, cx + s * .30f, cy - s * .22f, paint)
                canvas.drawLine(cx - s * .10f, cy - s * .22f, cx - s * .10f, cy - s * .32f, paint)
                canvas.drawLine(cx - s * .10f, cy - s * .32f, cx + s * .10f, cy - s * .32f, paint)
                canvas.drawLine(cx + s * .10f, cy - s * .32f, cx + s * .10f, cy - s * .22f, paint)
                path.reset()
                path.moveTo(cx - s * .22f, cy - s * .22f)
                path.lineTo(cx - s * .18f, cy + s * .34f)
                path.lineTo(cx + s * .18f, cy + s * .34f)
                path.lineTo(cx + s * .22f, cy - s * .22f)
                canvas.drawPath(path, paint)
                canvas.drawLine(cx - s * .07f, cy - s * .06f, cx - s * .07f, cy + s * .20f, paint)
                canvas.drawLine(cx + s * .07f, cy - s * .06f, cx + s * .07f, cy + s * .20f, paint)
            }
            // Two chevrons whose points sit at ±0.36·s, and a slash between them sloping from
            // upper right to lower left.
            Icon.CODE -> {
                stroke(s)
                canvas.drawLine(cx - s * .14f, cy - s * .22f, cx - s * .36f, cy, paint)
                canvas.drawLine(cx - s * .36f, cy, cx - s * .14f, cy + s * .22f, paint)
                canvas.drawLine(cx + s * .14f, cy - s * .22f, cx + s * .36f, cy, paint)
                canvas.drawLine(cx + s * .36f, cy, cx + s * .14f, cy + s * .22f, paint)
                canvas.drawLine(cx + s * .07f, cy - s * .30f, cx - s * .07f, cy + s * .30f, paint)
            }
            // LIVE gets a filled dot inside a stroked ring. AUTO gets a stroked ring with its left
            // half filled.
            Icon.LIVE, Icon.AUTO -> {
                if (icon == Icon.LIVE) {
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(cx, cy, s * .12f, paint)
                    stroke(s)
                    canvas.drawCircle(cx, cy, s * .26f, paint)
                } else {
                    stroke(s)
                    canvas.drawCircle(cx, cy, s * .28f, paint)
                    paint.style = Paint.Style.FILL
                    // Fill only the left half of the circle
                    canvas.save()
                    // The clip box reaches 0.30·s, past the 0.28·s radius, so only its right edge
                    // at cx cuts the circle.
                    canvas.clipRect(cx - s * .30f, cy - s * .30f, cx, cy + s * .30f)
                    canvas.drawCircle(cx, cy, s * .28f, paint)
                    // This pairs with the earlier `save()`, so the clip is dropped before any
                    // later drawing on this canvas.
                    canvas.restore()
                }
            }
        }
    }
}
