/*
 * The pieces SliderView builds on: the stage that holds the pages at a 16:9 height (never under
 * 160 dp), the scrim that darkens a slide's image toward its text, and the layout direction.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

const val RTL_LAYOUT_DIRECTION = View.LAYOUT_DIRECTION_RTL

class Stage(ctx: Context, private val ui: Ui) : FrameLayout(ctx) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val h = maxOf(MeasureSpec.getSize(widthSpec) * 9 / 16, ui.dp(160))
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }
}

class Scrim(ctx: Context) : View(ctx) {
    init {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x00000000, 0xB3000000.toInt()))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
