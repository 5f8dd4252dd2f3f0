/*
 * Shows a horizontally swipeable, auto-advancing carousel of slides in a rounded, clipping stage,
 * with a row of indicator dots below it. setSlides builds one full-size page per slide, starts
 * async image loads, rebuilds the dots and arms the autoplay timer. The fractional position `pos`
 * is the shared state: drags, snap animations and goTo all write it, and applyPos turns it into a
 * translation for each page. The touch handlers, pause, attach/detach and advance keep the single
 * `tick` runnable either posted or removed, so autoplay stops whenever a finger is down, the view
 * is hidden or motion is reduced.
 */
package ir.belrifen.flame

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.abs

/**
 * Slider of promo pages:
 *  • autoplay every 5s, pause on touch;
 *  • finger-following swipe with velocity-based snap;
 *  • pages live inside a rounded stage with page indicators below it;
 *  • pages without an image get a brand gradient and a faint logo mark;
 *  • pages with a server image get a dark base gradient and a scrim;
 *  • tapping a page opens it.
 *
 * Auto-advance is off when animations are disabled or touch exploration is on.
 */
class SliderView(
    ctx: Context,
    private val ui: Ui,
    private val p: Palette,
    private val onOpen: (Slide) -> Unit,
) : LinearLayout(ctx) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted and removed by the same reference, so removeCallbacks(tick) reliably cancels any
     * pending auto-advance before a new one is queued.
     */
    private val tick = Runnable { advance() }

    private val stage = Stage(ctx, ui)

    private val dotsRow = LinearLayout(ctx)
    private val pages = ArrayList<View>()
    private val images = ArrayList<ImageView>()
    private var slides: List<Slide> = emptyList()
    private var index = 0
    private var pos = 0f                       // fractional position while dragging
    /**
     * Set only by setSlides and readable by callers.
     */
    var signature: String = ""
        private set

    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var dragging = false
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var vt: VelocityTracker? = null
    private var anim: ValueAnimator? = null
    private var paused = false

    init {
        orientation = VERTICAL
        layoutDirection = RTL_LAYOUT_DIRECTION

        // The stage: a rounded container that clips its pages; only the
        // pages move inside it.
        stage.clipToOutline = true
        // The outline follows the view's current size, so the rounded clip stays correct after the
        // stage is resized.
        stage.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) =
                o.setRoundRect(0, 0, v.width, v.height, ui.dp(20).toFloat())
        }
        addView(stage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Bottom page indicators — below the stage so descriptions never
        // collide with dots.
        dotsRow.orientation = HORIZONTAL
        dotsRow.gravity = Gravity.CENTER
        addView(dotsRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.dp(10)
        })
    }

    /**
     * The list is rebuilt from scratch each time, so call this again whenever the slides change.
     * An out-of-range startIndex is clamped, so 7 with 3 slides becomes 2, and an empty list
     * becomes 0.
     */
    fun setSlides(list: List<Slide>, sig: String, startIndex: Int = 0) {
        slides = list
        signature = sig
        index = startIndex
        anim?.cancel()
        stage.removeAllViews(); pages.clear(); images.clear()
        for (s in list) {
            val page = buildPage(s)
            pages += page
            stage.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            if (s.imageUrl() != null) SlideImages.load(context, s) { bmp ->
                val iv = page.tag as? ImageView
                if (bmp != null && iv != null && iv.isAttachedToWindow) {
                    iv.setImageBitmap(bmp)
                    iv.animate().alpha(1f).setDuration(200).start()
                } else if (bmp != null && iv != null) { iv.setImageBitmap(bmp); iv.alpha = 1f }
            }
        }
        index = index.coerceIn(0, maxOf(0, list.size - 1))
        pos = index.toFloat()
        buildDots()
        // Before layout the stage width is 0, which would stack every page at translation 0.
        stage.post { applyPos() }    // after measure so translations use real width
        schedule()
    }

    fun current(): Int = index

    /**
     * The index is clamped, so goTo(-1) with slides stays at 0. The animation starts from the
     * current pos, so a snap after a partial drag continues smoothly from where the finger left
     * off.
     */
    fun goTo(i: Int, animate: Boolean) {
        if (slides.isEmpty()) return
        index = i.coerceIn(0, slides.size - 1)
        // This cancels a running snap so two animators never write pos at once.
        anim?.cancel()
        if (!animate) { pos = index.toFloat(); applyPos(); updateDots(true); return }
        anim = ValueAnimator.ofFloat(pos, index.toFloat()).apply {
            duration = 280; interpolator = DecelerateInterpolator()
            addUpdateListener { pos = it.animatedValue as Float; applyPos() }
            start()
        }
        updateDots(true)
    }

    private fun advance() {
        // Returning early here does not reschedule, so autoplay stays stopped until schedule runs
        // again on attach, on pause(false) or when a touch ends.
        if (slides.size < 2 || paused || dragging || !isShown) return
        // The last slide wraps to 0, which animates back across every page in between.
        goTo(if (index + 1 >= slides.size) 0 else index + 1, true)
        schedule()
    }

    // Respect reduced-motion: no auto-advance when the user disabled
    // animations or an accessibility service (TalkBack) is driving.
    private fun motionAllowed(): Boolean {
        // If the setting cannot be read, the normal scale of 1 is assumed, so autoplay stays on.
        val scale = try {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (e: Exception) { 1f }
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return scale > 0f && !(am?.isTouchExplorationEnabled ?: false)
    }

    /**
     * This always clears the pending tick first, so repeated calls leave at most one queued
     * advance.
     */
    private fun schedule() {
        handler.removeCallbacks(tick)
        if (slides.size >= 2 && !paused && motionAllowed()) handler.postDelayed(tick, ADVANCE_MS)
    }

    fun pause(on: Boolean) { paused = on; if (on) handler.removeCallbacks(tick) else schedule() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); schedule() }

    /**
     * Pending ticks and the snap animator would otherwise keep calling into a detached view.
     */
    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        anim?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Page i sits at (pos − i) × width. With pos 1.5 and width 1000, page 1 is at 500, page 2 at
     * −500, and page 0 at 1500 is hidden. The 1.001 bound keeps both neighbours visible at integer
     * positions despite float rounding.
     */
    private fun applyPos() {
        val w = stage.width.toFloat()
        pages.forEachIndexed { i, v ->
            v.translationX = (pos - i) * w
            v.visibility = if (abs(i - pos) < 1.001f) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * The gesture is taken from child pages only once horizontal movement passes the touch slop
     * and exceeds vertical movement by 1.2×. Taps therefore still reach a page's click listener,
     * and vertical scrolls still reach the parent.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (slides.size < 2) return false
        when (e.actionMasked) {
            // A new touch stops autoplay. A snap in progress stops once a drag is claimed, so the
            // page stays under the finger, while a plain tap lets it finish.
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; lastX = e.x; dragging = false; handler.removeCallbacks(tick) }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX; val dy = e.y - downY
                if (!dragging && abs(dx) > slop && abs(dx) > abs(dy) * 1.2f) {
                    dragging = true; parent?.requestDisallowInterceptTouchEvent(true); anim?.cancel()
                    // The velocity tracker starts here, so it only sees movement from the moment
                    // the drag is claimed.
                    vt = VelocityTracker.obtain(); lastX = e.x; return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> schedule()
        }
        return false
    }

    /**
     * This only gets moves once onInterceptTouchEvent has claimed the drag; it also receives
     * events that no page consumed.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (slides.size < 2) return super.onTouchEvent(e)
        vt?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return super.onTouchEvent(e)
                val w = stage.width.toFloat().coerceAtLeast(1f)
                pos += (e.x - lastX) / w          // content follows the finger
                lastX = e.x
                // The position cannot be dragged past the first or last page, so there is no
                // overscroll.
                pos = pos.coerceIn(0f, (slides.size - 1).toFloat())
                applyPos()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false; parent?.requestDisallowInterceptTouchEvent(false)
                    vt?.computeCurrentVelocity(1000)
                    val v = (vt?.xVelocity ?: 0f) / ui.dp(1)   // px/s → dp/s (threshold is dp-tuned)
                    vt?.recycle(); vt = null
                    val d = pos - index
                    // A drag of more than a quarter page, or a fling faster than 400, picks a
                    // neighbour. With width 1000, dragging 300 px gives d = 0.3, so the next index
                    // is chosen. At the edges the target may be out of range, and goTo clamps it
                    // back.
                    val target = if (d > 0.25f || v > 400f) index + 1
                        else if (d < -0.25f || v < -400f) index - 1
                        else index
                    goTo(target, true)      // clamps; snaps back when out of range
                    schedule()
                    return true
                }
            }
        }
        return super.onTouchEvent(e)
    }

    /**
     * A page: gradient (or server image over a dark base) with the title,
     * optional subtitle and optional button in the bottom-start corner.
     */
    private fun buildPage(s: Slide): View {
        val page = FrameLayout(context)
        // A page counts as an image page only if both the image field and its URL are present. A
        // URL with an empty image field gets the load call but no ImageView.
        val hasImg = s.image.isNotEmpty() && s.imageUrl() != null

        val bg = s.color ?: BRAND_A
        // With no authored color, both gradient stops fall back to the brand pair; otherwise the
        // second stop is derived from it.
        val bgDark = s.color?.let { darker(it) } ?: BRAND_B
        // Contrast is decided per plate luminance. Title: dark ink on a light
        // plate, white on a dark one. Subtitle uses the title's ink at reduced
        // opacity. CTA pill: inverse ink.
        if (hasImg) {
            page.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(-15716293, -15457987, -16118249))
            val img = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                alpha = 0f
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            page.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The load callback in setSlides finds this view through the tag.
            page.tag = img
            images += img
            // Scrim over the image so the text stays readable.
            page.addView(Scrim(context), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        } else {
            page.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(bg, bgDark))
            // Subtle brand logotype, bleeding off the top-left corner.
            page.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_logo_mark); imageAlpha = 56
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(ui.dp(190), ui.dp(190), Gravity.LEFT or Gravity.TOP).apply {
                leftMargin = -ui.dp(26); topMargin = -ui.dp(34)
            })
        }
        // Ink follows the plate: with an image the background is
        // dark-scrimmed (→ light ink); otherwise it's the authored color.
        val dark = if (hasImg) false else luminance(bg) > 0.179
        val onBg = if (dark) INK else 0xFFFFFFFF.toInt()
        val subOnBg = if (dark) 0xCC06121F.toInt() else 0xE0FFFFFF.toInt()

        // Text block pinned to the bottom-start corner.
        val content = LinearLayout(context).apply { orientation = VERTICAL }
        content.addView(ui.text(s.title, 18f, onBg, bold = true).apply {
            // 2 lines: with the button on its own line, a 3-line title plus
            // subtitle would clip on smaller screens.
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            if (hasImg) setShadowLayer(ui.dp(4).toFloat(), 0f, ui.dp(1).toFloat(), -0x34000000)
        })
        // With a button, the subtitle is cut to one line.
        val hasBtn = s.button.isNotEmpty() && s.action != "none"
        if (s.subtitle.isNotEmpty()) {
            content.addView(ui.text(s.subtitle, 13f, subOnBg, gravity = 3).apply {
                maxLines = if (hasBtn) 1 else 2
                ellipsize = TextUtils.TruncateAt.END
                if (hasImg) setShadowLayer(ui.dp(3).toFloat(), 0f, ui.dp(1).toFloat(), -0x4D000000)
            })
        }
        // CTA pill (only when something opens).
        if (hasBtn) {
            val btnBg = if (hasImg) (s.color ?: 0xFF6EE7F7.toInt())
                        else onBg                              // inverse ink
            // For image pages the button color picks its own ink. Otherwise the pill uses the
            // title ink as its fill and the opposite ink as its text.
            val btnFg = if (hasImg) (if (luminance(btnBg) > 0.179) INK else 0xFFFFFFFF.toInt())
                        else if (onBg == INK) 0xFFFFFFFF.toInt() else INK
            content.addView(ui.text(s.button, 13f, btnFg, true, true, 10).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(34)).apply { topMargin = ui.dp(10) }
                gravity = Gravity.CENTER
                setPadding(ui.dp(16), 0, ui.dp(16), 0)
                maxLines = 1
                background = ui.rounded(btnBg, 12)     // CTA pill r=12
            })
        }
        page.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.START).apply {
            setMargins(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(14))
        })
        page.isClickable = true; page.isFocusable = true
        // Screen readers hear the title, subtitle and button label as one description, joined with
        // the separator character shown.
        page.contentDescription = s.title + (if (s.subtitle.isNotEmpty()) "\u060c ${s.subtitle}" else "") +
            (if (hasBtn) "\u060c ${s.button}" else "")
        page.setOnClickListener {
            // The slide opens only when ui.tapOk() allows it.
            if (ui.tapOk()) onOpen(s)
        }
        return page
    }

    // Relative luminance from the RGB channels only (alpha is ignored).
    private fun luminance(c: Int): Double {
        // This is the sRGB linearisation: 0.03928 is the cut-over between the linear and power
        // segments. White gives 1.0 and black 0.0, against the 0.179 threshold used above.
        fun ch(v: Int): Double { val x = (v and 0xFF) / 255.0; return if (x <= 0.03928) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4) }
        return 0.2126 * ch(Color.red(c)) + 0.7152 * ch(Color.green(c)) + 0.0722 * ch(Color.blue(c))
    }

    /** Gradient second stop: -14° hue, 80% value. */
    private fun darker(c: Int): Int {
        val hsv = FloatArray(3); Color.colorToHSV(c, hsv)
        // Adding 360 before the modulo keeps the hue non-negative; a hue of 10 becomes 356.
        hsv[0] = ((hsv[0] - 14f) + 360f) % 360f
        // Only the value channel is scaled, so a value of 1.0 becomes 0.8 with saturation
        // unchanged.
        hsv[2] *= 0.8f
        return Color.HSVToColor(hsv)
    }

    private fun buildDots() {
        dotsRow.removeAllViews(); dots.clear()
        // A single slide or none shows no dots, matching the disabled swiping and autoplay for
        // fewer than two slides.
        if (slides.size < 2) { dotsRow.visibility = GONE; return }
        dotsRow.visibility = VISIBLE
        for (i in slides.indices) {       // one dot per slide
            dots += View(context).apply {
                layoutParams = LinearLayout.LayoutParams(ui.dp(6), ui.dp(6)).apply {
                    marginStart = ui.dp(3); marginEnd = ui.dp(3)
                }
            }
            dotsRow.addView(dots.last())
        }
        // The first paint is not animated, so new dots appear at their final widths.
        updateDots(false)
    }

    /**
     * This is declared after init but is first used by buildDots, which only setSlides calls after
     * construction.
     */
    private val dots = ArrayList<View>()

    /** Active dot = pill (18×6 corner 3 accent). */
    private fun updateDots(animate: Boolean) {
        // The inactive dot color depends on the palette's dark flag.
        val rest = if (p.dark) 0x6194A3B8 else 0x61475569
        dots.forEachIndexed { i, v ->
            val active = i == index
            v.background = ui.rounded(if (active) p.accent else rest, 3)
            val targetW = ui.dp(if (active) 18 else 6)
            val w = v.layoutParams.width
            // Only dots whose width changes are touched, so the active dot widens from 6 to 18 and
            // the old one narrows back. Each dot gets its own 200 ms animator.
            if (w != targetW) {
                if (!animate) { v.layoutParams.width = targetW; v.requestLayout() }
                else ValueAnimator.ofInt(w, targetW).apply {
                    duration = 200
                    addUpdateListener { v.layoutParams.width = it.animatedValue as Int; v.requestLayout() }
                    start()
                }
            }
        }
    }

    companion object {
        /**
         * This is the delay between auto-advances, in milliseconds.
         */
        private const val ADVANCE_MS = 5000L
        private const val BRAND_A = 0xFF34D399.toInt()
        private const val BRAND_B = 0xFF22D3EE.toInt()
        private const val INK = 0xFF06121F.toInt()
    }
}
