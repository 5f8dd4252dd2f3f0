/*
 * Holds one path's display data along with its list of course rows.
 */
package ir.belrifen.flame

class PathRow(
    val id: Int,
    val title: String,
    val icon: String,
    val color: String,
    val percent: Int,
    val level: String,
    val unlocked: Int,
    val of: Int,
    val courses: List<CourseRow>
)
