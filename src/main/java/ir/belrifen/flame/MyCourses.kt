/*
 * Parses a JSON course listing into learning paths, each holding its own course rows, plus courses
 * outside any path and an overall summary. Null or unparsable text, or a missing or false "ok",
 * gives null. Missing arrays give empty lists, and a missing summary gives zeros.
 */
package ir.belrifen.flame

import org.json.JSONObject

class MyCourses(
    val paths: List<PathRow>, val others: List<CourseRow>,
    val percent: Int, val hours: Double, val done: Int, val total: Int
) {
    companion object {
        /**
         * Shared by path courses and "others"; "open" defaults to true when absent, while missing
         * numbers become 0.
         */
        private fun row(o: JSONObject) = CourseRow(
            o.optInt("id"), o.optString("title"), o.optString("level", ""),
            o.optInt("done"), o.optInt("total"), o.optInt("percent"), o.optBoolean("open", true)
        )

        fun parse(raw: String?): MyCourses? {
            if (raw == null) return null
            return try {
                val o = JSONObject(raw)
                if (!o.optBoolean("ok", false)) return null
                val paths = ArrayList<PathRow>()
                o.optJSONArray("paths")?.let { a ->
                    for (i in 0 until a.length()) {
                        // getJSONObject throws if an element is not an object, and the outer catch
                        // then turns the whole response into null.
                        val p = a.getJSONObject(i)
                        val cs = ArrayList<CourseRow>()
                        p.optJSONArray("courses")?.let { c ->
                            for (j in 0 until c.length()) cs.add(row(c.getJSONObject(j)))
                        }
                        paths.add(PathRow(
                            p.optInt("id"), p.optString("title"), p.optString("icon", ""),
                            p.optString("color", ""), p.optInt("percent"),
                            p.optString("level", ""), p.optInt("unlocked"), p.optInt("of"), cs
                        ))
                    }
                }
                val others = ArrayList<CourseRow>()
                o.optJSONArray("others")?.let { a ->
                    for (i in 0 until a.length()) others.add(row(a.getJSONObject(i)))
                }
                val s = o.optJSONObject("summary") ?: JSONObject()
                MyCourses(
                    paths, others, s.optInt("percent"), s.optDouble("hours", 0.0),
                    s.optInt("done"), s.optInt("total")
                )
            } catch (_: Exception) { null }
        }
    }
}
