/*
 * Turns the exams JSON response into Exam objects and formats the time left until a wait deadline.
 */
package ir.belrifen.flame

import java.time.OffsetDateTime
import org.json.JSONObject

/** Exams parsing and wait-time formatting. */
object Exams {
    /**
     * Returns null if the "exams" array is missing or any entry throws, so one bad entry discards
     * the whole list; missing fields fall back to defaults.
     */
    fun parse(raw: String): List<Exam>? = try {
        val arr = JSONObject(raw).optJSONArray("exams") ?: return null
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Exam(
                courseId = o.optInt("course_id", 0),
                title = o.optString("title", ""),
                state = o.optString("state", "unavailable"),
                questions = o.optInt("n_questions", 0),
                passing = o.optInt("passing_score", 0),
                minutes = o.optInt("time_limit_minutes", 0),
                attempts = o.optInt("attempts", 0),
                bestPercent = if (o.isNull("best_percent")) -1 else o.optInt("best_percent", -1),
                waitingUntilMs = parseTime(if (o.isNull("waiting_until")) "" else o.optString("waiting_until", "")),
                inProgress = o.optBoolean("in_progress", false),
            )
        }
    } catch (_: Exception) {
        null
    }

    private fun parseTime(s: String): Long {
        // Empty, null or unparseable timestamps all yield 0, meaning not waiting.
        if (s.isEmpty()) return 0L
        return try {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (_: Exception) {
            0L
        }
    }

    /** Persian-friendly remaining-wait text. */
    fun waitText(untilMs: Long, nowMs: Long): String {
        val diff = untilMs - nowMs
        if (diff <= 0) return "همین حالا"
        // Hours are floored. For example, 50 hours gives h=50, which is at least 48, so the text
        // shows 2 days; 30 hours shows 30 hours.
        val h = diff / 3_600_000L
        return when {
            h >= 48 -> "${fa((h / 24).toInt())} روز دیگر"
            h >= 1 -> "${fa(h.toInt())} ساعت دیگر"
            else -> "کمتر از یک ساعت دیگر"
        }
    }
}
