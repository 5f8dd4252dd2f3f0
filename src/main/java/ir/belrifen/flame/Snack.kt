/*
 * Shows a short message near the bottom of the screen, above the topmost showing dialog in
 * AppUi.stack if there is one, otherwise on the activity's decor view. Earlier messages carrying
 * TAG are removed first, so only one is visible at a time. The view fades in over 140 ms, starts
 * fading out after 2.4 s, or 4.2 s for errors, and then removes itself from its parent.
 */
package ir.belrifen.flame

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/* ----- snackbars -------------------------------------------------------------- */
object Snack {
    private const val TAG = "pc_snack"
    fun show(act: Activity, msg: String, error: Boolean = false) {
        if (act.isFinishing || act.isDestroyed) return
        val P = Themes.resolve(act); val u = Ui(act, P)
        // اگر دیالوگی باز است، پیام رویِ DecorView همان دیالوگ بالا بیاید
        // تا بالای پنجرهٔ دیالوگ ترسیم شود.
        val host: ViewGroup = (AppUi.stack.lastOrNull { it.isShowing }?.window?.decorView as? ViewGroup)
            ?: (act.window.decorView as? ViewGroup) ?: return
        // یکی‌ِ قبلی را هم حذف کن تا تندتند بزنی هی روی هم نمی‌چسبد
        for (i in host.childCount - 1 downTo 0) if (host.getChildAt(i).tag == TAG) host.removeViewAt(i)
        val v = u.text(msg, 14f, P.text, true, true).apply {
            tag = TAG
            setPadding(u.dp(18), u.dp(12), u.dp(18), u.dp(12))
            background = u.rounded(P.surface, 16, P.accent, 1)
            // Width is capped at 90% of the screen, e.g. 972 px on a 1080 px-wide display.
            elevation = u.dp(12).toFloat(); maxWidth = (act.resources.displayMetrics.widthPixels * 0.9f).toInt()
        }
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        lp.bottomMargin = u.dp(96); v.layoutParams = lp
        v.alpha = 0f; host.addView(v); v.animate().alpha(1f).setDuration(140).start()
        v.postDelayed({
            v.animate().alpha(0f).setDuration(220)
                .withEndAction { try { (v.parent as? ViewGroup)?.removeView(v) } catch (_: Exception) {} }.start()
        }, if (error) 4200 else 2400)
    }
}
