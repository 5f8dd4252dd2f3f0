/*
 * Holds one course's details and its chapter rows, built from server JSON by parse. parse returns
 * null for null input, unreadable JSON, a missing or false "ok", or any chapter entry that is not
 * an object.
 */
package ir.belrifen.flame

import org.json.JSONObject

/** جزئیاتِ یک درس/دوره. */
class CourseDetail(
    val id: Int,
    val title: String,
    val description: String,
    val level: String,
    val open: Boolean,
    val examLock: Boolean,
    val preview: Boolean,
    val chaptered: Boolean,
    val done: Int,
    val total: Int,
    val percent: Int,
    /** شمارهٔ فصلِ بعدی؛ اگر `next` تهی باشد ۰. */
    val next: Int,
    val chapters: List<ChapterRow>,
) {
    companion object {
        fun parse(raw: String?): CourseDetail? {
            if (raw == null) return null
            return try {
                val o = JSONObject(raw)
                if (!o.optBoolean("ok", false)) return null
                // A missing chapters array gives an empty list, not null.
                val arr = o.optJSONArray("chapters")
                val chapters = mutableListOf<ChapterRow>()
                if (arr != null) for (i in 0 until arr.length()) {
                    val c = arr.getJSONObject(i)
                    // Each chapter's state defaults to "new" and its open flag to false when
                    // absent.
                    chapters += ChapterRow(
                        c.optInt("id"), c.optInt("n"), c.optString("title"),
                        c.optString("subtitle", ""), c.optString("emoji", ""),
                        c.optString("state", "new"), c.optBoolean("open", false),
                    )
                }
                // chaptered defaults to true when absent, while open, exam_lock and preview
                // default to false.
                CourseDetail(
                    o.optInt("id"), o.optString("title"), o.optString("description", ""),
                    o.optString("level", ""), o.optBoolean("open"), o.optBoolean("exam_lock"),
                    o.optBoolean("preview"), o.optBoolean("chaptered", true),
                    o.optInt("done"), o.optInt("total"), o.optInt("percent"),
                    if (o.isNull("next")) 0 else o.optInt("next"), chapters,
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
