/*
 * Builds circular glyph buttons. mediaButton serves player controls with an accent or faint
 * text-tinted fill, and its clicks are gated by ui.tapOk. stageButton draws white glyphs on a dark
 * translucent circle, and its clicks always run.
 */
package ir.belrifen.flame

import android.content.Context
import android.view.View
import android.widget.LinearLayout

fun mediaButton(
    ctx: Context, ui: Ui, p: Palette, glyph: Icon,
    sizeDp: Int, primary: Boolean, desc: String, onClick: () -> Unit
): View = IconView(ctx, glyph, if (primary) p.onAccent else p.text).apply {
    background = ui.ripple(
        ui.rounded(if (primary) p.accent else (p.text and 0x00FFFFFF) or 0x1F000000, 99), 99)
    contentDescription = desc
    isClickable = true; isFocusable = true
    layoutParams = LinearLayout.LayoutParams(ui.dp(sizeDp), ui.dp(sizeDp))
    setOnClickListener { if (ui.tapOk()) onClick() }
}

// دکمهٔ روی صحنهٔ رسانه (پس‌زمینهٔ نیمه‌شفاف تیره، ripple سفید)
fun stageButton(ctx: Context, ui: Ui, glyph: Icon, desc: String, onClick: () -> Unit): View =
    IconView(ctx, glyph, 0xFFFFFFFF.toInt()).apply {
        background = ui.ripple(ui.rounded(0x99000000.toInt(), 99), 99, 0x33FFFFFF)
        contentDescription = desc
        isClickable = true; isFocusable = true
        setOnClickListener { onClick() }
    }
