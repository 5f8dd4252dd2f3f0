/*
 * Is a ScrollView that ignores the height it is offered and measures with an at-most limit of
 * maxH, so it grows with its content up to maxH and then scrolls.
 */
package ir.belrifen.flame

import android.view.View
import android.widget.ScrollView

class RoomActivityShowFilesScroll1(
    activity: RoomActivity,
    private val maxH: Int
) : ScrollView(activity) {
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, Int.MIN_VALUE))
    }
}
