/*
 * Caps this ScrollView's height at maxH whatever the parent offers, so taller content scrolls
 * inside it.
 */
package ir.belrifen.flame

import android.view.View
import android.widget.ScrollView

class RoomActivityShowMoreScroll1(
    activity: RoomActivity,
    private val maxH: Int
) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, Int.MIN_VALUE))
    }
}
