/*
 * Turns JSON response bodies into the course models with org.json. Each function returns null for
 * a missing body, unparsable JSON, an ok flag that is not true, or any exception while reading.
 * Missing scalar fields fall back to the optX defaults of 0, false or an empty string rather than
 * failing.
 */
package ir.belrifen.flame

import org.json.JSONArray
import org.json.JSONObject

/** Pure JSON → models. */
object VcParse {
    /** Parse a course-list body. null == malformed or not ok. */
    fun list(raw: String?): List<VcCourseRow>? {
        if (raw == null) return null
        return try {
            val j = JSONObject(raw)
            // A return inside try leaves the function at once with null. So {"ok":false} gives
            // null, and so does {"courses":[]} with no ok key, while {"ok":true} gives an empty
            // list.
            if (!j.optBoolean("ok")) return null
            val arr = j.optJSONArray("courses") ?: return emptyList()
            (0 until arr.length()).map { k ->
                val c = arr.getJSONObject(k)
                VcCourseRow(c.optInt("id"), c.optString("title"),
                    c.optString("teacher"),
                    c.optInt("lessons"), c.optInt("seconds"))
            }
        } catch (_: Exception) { null }
    }

    /** Parse the full store catalog (prices included). null == malformed. */
    fun catalog(raw: String?): List<VcCatalogRow>? {
        if (raw == null) return null
        return try {
            val j = JSONObject(raw)
            if (!j.optBoolean("ok")) return null
            val arr = j.optJSONArray("courses") ?: return emptyList()
            (0 until arr.length()).map { k ->
                val c = arr.getJSONObject(k)
                VcCatalogRow(c.optInt("id"), c.optString("title"),
                    c.optString("teacher"), c.optString("cover", ""),
                    c.optLong("price"),
                    c.optBoolean("free"), c.optInt("lessons"),
                    c.optInt("seconds"), c.optBoolean("owned"), c.optString("path"))
            }
        } catch (_: Exception) { null }
    }

    /** Parse a course-detail body. null == malformed. */
    fun course(raw: String?): VcCourse? {
        if (raw == null) return null
        return try {
            val j = JSONObject(raw)
            if (!j.optBoolean("ok")) return null
            // A body without a course object throws here and yields null, whereas missing sections
            // or quizzes just give empty lists.
            val c = j.getJSONObject("course")
            val arr = c.optJSONArray("sections")
            val sections = ArrayList<VcSection>()
            if (arr != null) for (k in 0 until arr.length()) {
                val s = arr.getJSONObject(k)
                val larr = s.optJSONArray("lessons")
                val lessons = ArrayList<VcLesson>()
                if (larr != null) for (n in 0 until larr.length()) {
                    val l = larr.getJSONObject(n)
                    val v = l.optJSONObject("video")
                    // A lesson without progress gets position 0, watched 0 and completed false;
                    // without video or lock, those fields are null.
                    val p = l.optJSONObject("progress")
                    val lk = l.optJSONObject("lock")
                    lessons.add(VcLesson(l.optInt("id"), l.optString("title"),
                        l.optString("description", ""), l.optInt("seconds"),
                        l.optBoolean("free"), l.optBoolean("playable"),
                        if (v != null) VcVideo(v.optInt("version"), v.optLong("size"),
                            v.optString("sha256")) else null,
                        p?.optInt("position") ?: 0, p?.optInt("watched") ?: 0,
                        p?.optBoolean("completed") ?: false,
                        if (lk != null) VcLock(lk.optInt("quiz"), lk.optString("title"),
                            lk.optString("url")) else null))
                }
                // Sections keep response order, and each keeps its lessons in response order,
                // which VcCourse.lessons then flattens.
                sections.add(VcSection(s.optString("title"), lessons))
            }
            val qarr = c.optJSONArray("quizzes")
            val quizzes = ArrayList<VcQuiz>()
            if (qarr != null) for (k in 0 until qarr.length()) {
                val q = qarr.getJSONObject(k)
                // The keys after_lesson and pass_percent map onto afterLesson and passPercent, in
                // constructor order.
                quizzes.add(VcQuiz(q.optInt("id"), q.optString("kind"),
                    q.optString("title"), q.optInt("after_lesson"),
                    q.optInt("questions"), q.optInt("pass_percent"),
                    q.optBoolean("passed"), q.optString("url")))
            }
            VcCourse(c.optInt("id"), c.optString("title"),
                c.optString("subtitle", ""),
                c.optString("teacher", ""), c.optString("url", ""),
                c.optString("access", ""), sections, quizzes)
        } catch (_: Exception) { null }
    }
}
