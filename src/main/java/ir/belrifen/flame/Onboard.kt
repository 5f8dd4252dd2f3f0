/*
 * Process-wide mutable fields for first-run onboarding; nothing here resets them, so values last
 * until the process ends or a caller overwrites them.
 */
package ir.belrifen.flame

/**
 * One-time onboarding UI state: the intro page, the loading flags and the
 * first course / chapter / title.
 */
object Onboard {
    // ── intro ──
    var introPage = 0
    // ── first-run loading ──
    var firstLoading = false
    var coursesLoading = false
    // ── first course / chapter ──
    var firstChapter = 0
    var firstTitle: String = ""
    var firstCourse = 0
}
