/*
 * Carries one quiz parsed by VcParse.course, with its pass threshold and whether it was passed.
 */
package ir.belrifen.flame

/** A course exam as the app sees it. */
class VcQuiz(
    val id: Int,
    val kind: String,
    val title: String,
    val afterLesson: Int,
    val questions: Int,
    val passPercent: Int,
    val passed: Boolean,
    val url: String,
) {
    /**
     * Compares kind exactly, so only the lowercase string "final" counts; any other or empty kind
     * is not final.
     */
    val isFinal: Boolean get() = kind == "final"
}
