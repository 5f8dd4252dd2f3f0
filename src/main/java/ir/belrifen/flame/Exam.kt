package ir.belrifen.flame

/** One exam entry from the exams response. */
data class Exam(
    val courseId: Int,
    val title: String,
    val state: String,          // "unavailable" when absent
    val questions: Int,
    val passing: Int,
    val minutes: Int,
    val attempts: Int,
    val bestPercent: Int,       // -1 when absent
    val waitingUntilMs: Long,   // 0 when not waiting
    val inProgress: Boolean,
)
