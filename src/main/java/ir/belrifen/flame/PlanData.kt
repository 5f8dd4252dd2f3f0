/*
 * Holds one parsed study plan: progress figures, today's and overdue items, the week's days and
 * goal, and monthly totals, as filled in by Plan.parse.
 */
package ir.belrifen.flame

class PlanData(
    val enrolled: Boolean,
    val score: Int,
    val label: String,
    val message: String,
    val streak: Int,
    val behind: Boolean,
    val weekNo: Int,
    val today: List<PlanItem>,
    val minutesToday: Int,
    val overdue: List<PlanItem>,
    val overdueMore: Int,
    val week: List<PlanDay>,
    val weekGoal: String,
    val weekGoalNote: String,
    val monthTotal: Int,
    val monthDone: Int
)
