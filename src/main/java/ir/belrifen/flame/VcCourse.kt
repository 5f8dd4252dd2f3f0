/*
 * Groups a parsed course's sections and quizzes; quizzes default to an empty list when not given.
 */
package ir.belrifen.flame

class VcCourse(val id: Int, val title: String, val subtitle: String, val teacher: String,
               val url: String, val access: String,
               val sections: List<VcSection>,
               val quizzes: List<VcQuiz> = emptyList()) {
    /**
     * This list is rebuilt on every access by joining each section's lessons in order, so every
     * read allocates a new list.
     */
    val lessons: List<VcLesson> get() = sections.flatMap { it.lessons }
}
