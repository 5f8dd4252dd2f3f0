/*
 * Turns a JSON study plan response into PlanData, building PlanItem lists for today, for overdue
 * work and for each week day's PlanDay. Missing fields fall back to 0, false or empty strings
 * through the opt getters. The object also holds four mutable fields, loading, error, replanning
 * and at, which parse itself never reads or sets.
 */
package ir.belrifen.flame

import org.json.JSONArray
import org.json.JSONObject

object Plan {
    var loading = false
    var error: String? = null
    var replanning = false
    var at = 0L

    /**
     * A null array gives an empty list, and entries that aren't JSON objects are skipped rather
     * than failing the whole parse.
     */
    private fun items(arr: JSONArray?): List<PlanItem> {
        val out = mutableListOf<PlanItem>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += PlanItem(
                id = o.optInt("id"),
                title = o.optString("title", ""),
                kind = o.optString("kind", ""),
                minutes = o.optInt("minutes"),
                done = o.optBoolean("done"),
                dueLabel = o.optString("due_label", ""),
                course = o.optString("course", ""),
                target = o.optString("target", "")
            )
        }
        return out
    }

    fun parse(raw: String?): PlanData? {
        // Gives null for no input, for a response without ok set to true, or for any exception
        // thrown while parsing, such as malformed JSON.
        if (raw == null) return null
        return try {
            val j = JSONObject(raw)
            // This return leaves parse directly with null instead of going through the try
            // expression.
            if (!j.optBoolean("ok", false)) return null
            // Users who are not enrolled get a PlanData with enrolled false and every other field
            // zero, false or empty, so callers can tell this case apart from a failure.
            if (!j.optBoolean("enrolled", false)) {
                return PlanData(
                    enrolled = false,
                    score = 0,
                    label = "",
                    message = "",
                    streak = 0,
                    behind = false,
                    weekNo = 0,
                    today = emptyList(),
                    minutesToday = 0,
                    overdue = emptyList(),
                    overdueMore = 0,
                    week = emptyList(),
                    weekGoal = "",
                    weekGoalNote = "",
                    monthTotal = 0,
                    monthDone = 0
                )
            }
            val week = mutableListOf<PlanDay>()
            val warr = j.optJSONArray("week")
            // Days keep their response order; a missing week array leaves the list empty.
            if (warr != null) for (i in 0 until warr.length()) {
                val d = warr.optJSONObject(i) ?: continue
                week += PlanDay(
                    label = d.optString("label", ""),
                    date = d.optString("date", ""),
                    today = d.optBoolean("today"),
                    past = d.optBoolean("past"),
                    rest = d.optBoolean("rest"),
                    done = d.optInt("done"),
                    total = d.optInt("total"),
                    items = items(d.optJSONArray("items"))
                )
            }
            // The goal title and description come from the nested week_goal object; if it is
            // absent, both are empty strings.
            val wg = j.optJSONObject("week_goal")
            PlanData(
                enrolled = true,
                score = j.optInt("score"),
                label = j.optString("label", ""),
                message = j.optString("message", ""),
                streak = j.optInt("streak"),
                behind = j.optBoolean("behind"),
                weekNo = j.optInt("week_no"),
                today = items(j.optJSONArray("today")),
                minutesToday = j.optInt("minutes_today"),
                overdue = items(j.optJSONArray("overdue")),
                overdueMore = j.optInt("overdue_more"),
                week = week,
                weekGoal = wg?.optString("title", "") ?: "",
                weekGoalNote = wg?.optString("description", "") ?: "",
                monthTotal = j.optInt("month_total"),
                monthDone = j.optInt("month_done")
            )
        } catch (_: Exception) {
            // Every exception is swallowed, so the caller only ever sees null.
            null
        }
    }
}
