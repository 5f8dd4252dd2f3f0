/*
 * One plan task, as Plan.items builds it from a JSON object.
 */
package ir.belrifen.flame

class PlanItem(
    val id: Int,
    val title: String,
    val kind: String,
    val minutes: Int,
    val done: Boolean,
    val dueLabel: String,
    val course: String,
    val target: String
)
