/*
 * Turns a JSON response into Offering objects and maps them for display. parse validates the
 * envelope and filters entries. asSlide builds a Slide with a synthetic negative id and a url
 * action on the offering path. tint picks an accent color from the pattern index. A null from
 * parse (missing, malformed or not-ok body) is distinct from an empty list.
 */
package ir.belrifen.flame

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the offerings array out of a response body and converts each entry
 * into the [Slide] shape.
 */
object Offerings {

    // Accent color per pattern index.
    private val PATTERNS = intArrayOf(
        0xFF0D9488.toInt(),
        0xFF4F46E5.toInt(),
        0xFFDB2777.toInt(),
        0xFFEA580C.toInt(),
        0xFF0284C7.toInt(),
        0xFF7C3AED.toInt(),
    )

    /** null = body didn't parse or wasn't `ok`; otherwise the offerings
     *  (possibly empty). */
    fun parse(raw: String?): List<Offering>? {
        if (raw == null) return null
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok")) return null
            val arr = o.optJSONArray("items") ?: return emptyList() // no items: empty list
            val out = mutableListOf<Offering>()
            for (i in 0 until arr.length()) {
                // A non-object element throws here, so the whole parse yields null rather than
                // skipping that entry.
                val it = arr.getJSONObject(i)
                val path = it.optString("path", "")
                // A leading // would be a scheme-relative URL to another host, so such entries are
                // dropped, along with empty and absolute paths.
                if (!path.startsWith("/") || path.startsWith("//")) continue // only site-relative paths
                out.add(
                    Offering(
                        slug = it.optString("slug"), title = it.optString("title"),
                        summary = it.optString("summary", ""), cover = it.optString("cover", ""),
                        pattern = it.optInt("pattern"), teacher = it.optString("teacher", ""),
                        price = it.optLong("price_toman"), free = it.optBoolean("free"),
                        sessions = it.optInt("sessions"), start = it.optString("start", ""),
                        path = path,
                    )
                )
            }
            out
        } catch (_: Exception) { null }
    }

    /** Converts an Offering into a [Slide]. The id is derived from the slug
     *  and is always negative. */
    fun asSlide(o: Offering): Slide {
        // Masking to 30 bits and adding 1 gives 1..2^30, so the negation lies in -1..-2^30 and is
        // never zero and never overflows.
        val id = -(((o.slug.hashCode() and 0x3FFFFFFF) + 1))
        // The last argument is the cover string's hash masked to 28 bits, so it is always
        // non-negative.
        return Slide(
            id, o.title, "", o.cover, null,
            "", "url", o.path, "all",
            o.cover.hashCode().toLong() and 0xFFFFFFFL,
        )
    }

    fun tint(pattern: Int): Int {
        // floorMod keeps the index in 0..5 for negative patterns too: -1 maps to 5 and 7 maps to
        // 1.
        val idx = Math.floorMod(pattern, PATTERNS.size)
        return PATTERNS[idx]
    }
}
