package ir.belrifen.flame

/** One chapter of a course (see CourseDetail.parse). */
class ChapterRow(
    val id: Int, val n: Int, val title: String, val subtitle: String, val emoji: String,
    val state: String, val open: Boolean,
)
