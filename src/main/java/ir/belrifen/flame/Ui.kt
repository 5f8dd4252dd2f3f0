/*
 * Builds the app's views in code, with colours from Palette and the Vazirmatn fonts, falling back
 * to the system fonts when they cannot be loaded. dp converts sizes, rounded and ripple build
 * backgrounds, and text is the base that linkButton and chip adjust afterwards. Buttons from
 * action and linkButton share one tapOk timer on this instance, so one accepted tap blocks taps on
 * every such button for 700 ms.
 */
package ir.belrifen.flame

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * پایه‌ی رابط کاربری دست‌نویس با رنگ‌های Palette.
 */
class Ui(val ctx: Context, val p: Palette) {

    /**
     * If loading the font resource throws, the typeface falls back to the platform default, so the
     * views still render.
     */
    private val regular: Typeface = try { ctx.resources.getFont(R.font.vazirmatn_regular) } catch (e: Exception) { Typeface.DEFAULT }
    private val bold: Typeface = try { ctx.resources.getFont(R.font.vazirmatn_bold) } catch (e: Exception) { Typeface.DEFAULT_BOLD }

    companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Multiplies by screen density and truncates: at density 2.75, dp(16) is 44.0 and dp(3) is 8
     * (8.25 cut down).
     */
    fun dp(n: Int) = (n * ctx.resources.displayMetrics.density).toInt()
    /**
     * Width fills the parent, height wraps content, and the top margin is given in dp.
     */
    fun lp(top: Int = 0, w: Int = MATCH, h: Int = WRAP) = LinearLayout.LayoutParams(w, h).apply { topMargin = dp(top) }

    fun rounded(fill: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(fill)
            // The stroke is only added when strokeDp is positive, so the default strokeColor of 0
            // is never drawn.
            if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
        }

    fun ripple(bg: GradientDrawable, radiusDp: Int, rippleColor: Int = p.ripple) =
        RippleDrawable(ColorStateList.valueOf(rippleColor), bg, rounded(0xFFFFFFFF.toInt(), radiusDp))

    fun text(s: String, sizeSp: Float, color: Int, bold: Boolean = false, center: Boolean = false, top: Int = 0,
             topDp: Int = top, maxLines: Int = 0, gravity: Int? = null) =
        TextView(ctx).apply {
            text = s
            textSize = sizeSp
            setTextColor(color)
            typeface = if (bold) this@Ui.bold else regular
            textAlignment = if (center) TextView.TEXT_ALIGNMENT_CENTER else TextView.TEXT_ALIGNMENT_VIEW_START
            setLineSpacing(0f, 1.2f)
            if (maxLines > 0) this.maxLines = maxLines
            gravity?.let { this.gravity = it }
            layoutParams = lp(topDp)
        }

    /**
     * One timestamp shared by every button this Ui creates; rejected taps do not move it.
     */
    private var lastTap = 0L
    /**
     * Returns true at most once per 700 ms of uptime: taps at 1000, 1500 and 1800 ms give true,
     * false, true, because 1800 is compared with 1000.
     */
    fun tapOk(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - lastTap < 700) return false
        lastTap = now
        return true
    }

    fun card(top: Int = 0, pad: Int = 16) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(p.surface, 18, p.border, 1)
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        layoutParams = lp(top)
    }

    /** دکمه‌ی دست‌نویس: پررنگ برای کنش اصلی، محو برای کنش فرعی. */
    fun action(title: String, subtitle: String?, primary: Boolean, top: Int = 12, topDp: Int = top, onClick: () -> Unit): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = dp(60)
            setPadding(dp(18), dp(12), dp(18), dp(12))
            isClickable = true
            isFocusable = true
            background = ripple(
                if (primary) rounded(p.accent, 16) else rounded(p.surface, 16, p.border, 1),
                16,
                if (primary) 0x40000000.toInt() else p.ripple
            )
            layoutParams = lp(topDp)
            addView(text(title, 16f, if (primary) p.onAccent else p.text, true, true))
            if (subtitle != null)
                addView(text(subtitle, 13f, if (primary) p.onAccent else p.muted, false, true, 2))
            // دابل‌تپ/اکشن‌بازی نداریم: بعد از هر کلیک مدت کوتاهی غیرفعال
            setOnClickListener {
                if (tapOk()) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    onClick()
                }
            }
        }

    fun linkButton(title: String, top: Int = 16, topDp: Int = top, onClick: () -> Unit): TextView = text(title, 14f, p.muted, false, true, topDp).apply {
        minHeight = dp(48)
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // A fully transparent fill keeps the link looking like plain text while still showing a
        // ripple.
        background = ripple(rounded(0x00000000, 12), 12)
        setOnClickListener { if (tapOk()) onClick() }
    }

    fun logo(sizeDp: Int, top: Int = 0): ImageView = ImageView(ctx).apply {
        setImageResource(R.drawable.ic_logo)
        contentDescription = "اپ نمونه"
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply {
            topMargin = dp(top)
            // Centers the logo horizontally inside a vertical LinearLayout parent.
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    fun chip(label: String) = text(label, 12f, p.muted, false, false, 0).apply {
        setPadding(dp(10), dp(4), dp(10), dp(4))
        // A 99 dp radius is far beyond the chip's height, which gives the pill its fully rounded
        // ends.
        background = rounded(p.surface2, 99)
        // Replaces the params set by text with wrap-sized ones and an end margin, spacing chips in
        // a row.
        layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginEnd = dp(6) }
    }
}

/** `column += view` adds the view, as the tabs write it. */
operator fun android.view.ViewGroup.plusAssign(v: android.view.View) = addView(v)
