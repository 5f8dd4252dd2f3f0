/*
 * One day of the week plan, with its done and total counts and its items.
 */
package ir.belrifen.flame

class PlanDay(
    val label: String,
    val date: String,
    val today: Boolean,
    val past: Boolean,
    val rest: Boolean,
    val done: Int,
    val total: Int,
    val items: List<PlanItem>
)
