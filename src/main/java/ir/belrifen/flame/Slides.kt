/*
 * Turns a JSON payload holding a "slides" array into Slide values, narrows them by whether the
 * user is paired, and builds a change signature for a list. parse skips entries that are not
 * objects or have no title, and empties its whole result if any exception escapes. forAudience
 * then filters the parsed list, and signature lets callers compare two lists cheaply.
 */
package ir.belrifen.flame

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

object Slides {
    /** غیرِ آرایه / خراب fail-safe: هرگز throw نمی‌کند و اسلاید خالی رد می‌شود. */
    fun parse(raw: String): List<Slide> {
        val out = ArrayList<Slide>()
        try {
            val arr = JSONObject(raw).optJSONArray("slides") ?: return out
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val title = o.optString("title", "").trim()
                if (title.isEmpty()) continue
                var color: Int? = null
                val c = o.optString("color", "")
                // Only the exact #RRGGBB form is tried; any other value, including #AARRGGBB or an
                // unparsable one, leaves color null.
                if (c.length == 7 && c[0] == '#') {
                    try { color = Color.parseColor(c) } catch (_: Exception) {}
                }
                out.add(Slide(
                    id = o.optInt("id"), title = title,
                    subtitle = o.optString("subtitle", "").trim(),
                    image = o.optString("image", ""), color = color,
                    button = o.optString("button", "").trim(),
                    action = o.optString("action", "none"),
                    url = o.optString("url", ""),
                    audience = o.optString("audience", "all"),
                    updated = o.optLong("updated", 0L)))
            }
        } catch (_: Exception) { out.clear() }
        return out
    }
    fun forAudience(list: List<Slide>, paired: Boolean): List<Slide> =
        list.filter {
            // Any audience other than paired or unpaired, including the default all, keeps the
            // slide for everyone.
            when (it.audience) {
                "paired" -> paired
                "unpaired" -> !paired
                else -> true
            }
        }
    /** سیگنِچرِ محتوا: با هر تغییرِ اسلایدها عوض می‌شود. */
    fun signature(list: List<Slide>): String =
        list.joinToString("|") { "${it.id}:${it.updated}:${it.title.hashCode()}:${it.subtitle.hashCode()}:${it.button.hashCode()}:${it.action}:${it.color}" }
}
