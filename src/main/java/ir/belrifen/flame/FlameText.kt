/*
 * Text helpers for the flame state with Persian digits.
 */
package ir.belrifen.flame

/** Formats a number with Persian (extended Arabic-Indic) digits. */
fun fa(n: Int): String =
    n.toString().map { c -> if (c in '0'..'9') ('\u06F0' + (c - '0')) else c }.joinToString("")

/** Caption for the flame: today's progress plus the streak, or the idle days when there is no streak. */
fun flameCaption(s: FlameState?): String? {
    if (s == null || !s.enrolled) return null
    val parts = ArrayList<String>()
    if (s.todayTotal > 0) {
        parts.add("\u0627\u0645\u0631\u0648\u0632 ${fa(s.todayDone)} \u0627\u0632 ${fa(s.todayTotal)}")
    }
    when {
        // A positive streak wins over idle days, and idle -1 adds nothing; 1 of 4 done with streak
        // 3 gives two parts joined by a middle dot.
        s.streak > 0 -> parts.add("${fa(s.streak)} \u0631\u0648\u0632 \u067e\u06cc\u0627\u067e\u06cc")
        s.idleDays > 0 -> parts.add("${fa(s.idleDays)} \u0631\u0648\u0632 \u0628\u062f\u0648\u0646\u0650 \u0645\u0637\u0627\u0644\u0639\u0647")
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" \u00b7 ")
}
