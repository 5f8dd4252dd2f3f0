/*
 * Is a ScrollView that ignores the height it is offered and measures with an at-most limit of
 * maxH, so it grows with its content up to maxH and then scrolls.
 */
package ir.belrifen.flame

import android.content.Context
import android.view.View
import android.widget.ScrollView

class CappedScroll(
    context: Context,
    private val maxH: Int
) : ScrollView(context) {
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
    }
}
