/*
 * Holds a resume card's course and chapter texts, progress counts and target.
 */
package ir.belrifen.flame

class ContinueCard(
    val course: String,
    val chapter: String,
    val done: Int,
    val total: Int,
    val percent: Int,
    val target: String,
)
