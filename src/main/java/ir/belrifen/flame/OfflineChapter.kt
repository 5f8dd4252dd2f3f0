package ir.belrifen.flame

/** One saved chapter. */
class OfflineChapter(
    val id: Int,
    val courseId: Int,
    val course: String,
    val title: String,
    val n: Int,
    val until: Long,
    val at: Long,
)
