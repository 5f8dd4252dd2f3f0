/*
 * Holds one course list row with its progress counts and open flag.
 */
package ir.belrifen.flame

class CourseRow(
    val id: Int,
    val title: String,
    val level: String,
    val done: Int,
    val total: Int,
    val percent: Int,
    val open: Boolean,
)
