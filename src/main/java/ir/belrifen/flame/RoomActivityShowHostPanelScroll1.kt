/*
 * Lets the host panel grow with its content until maxH, then scroll. It does this by replacing the
 * parent's height spec with an at-most maxH limit.
 */
package ir.belrifen.flame

import android.view.View
import android.widget.ScrollView

class RoomActivityShowHostPanelScroll1(
    activity: RoomActivity,
    private val maxH: Int
) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, Int.MIN_VALUE))
    }
}
