/*
 * Parses a JSON account response into a Me, returning null when the text is null, cannot be
 * parsed, or lacks a true "ok" flag. The optional "continue" object becomes a ContinueCard only
 * when it names a course. The optional "unread" object supplies the notification, support and
 * staff values.
 */
package ir.belrifen.flame

import org.json.JSONObject

// اطلاعات حساب کاربر + کارت «ادامهٔ دوره».
class Me(
    val username: String, val fullName: String, val initials: String,
    val email: String, val phone: String, val joined: String,
    val tfa: Boolean, val bale: Boolean, val google: Boolean, val teacher: Boolean,
    val cont: ContinueCard?,
    // شمارنده‌های ناخوانده (اعلان‌ها و پشتیبانی).
    val unreadNotifs: Int = 0, val unreadSupport: Int = 0,
    val staff: Boolean = false,
    val avatar: String = "",
    val firstName: String = "", val lastName: String = "", val bio: String = "",
    // فلگ دوره‌های ویدئویی (کلید video_courses).
    val videoCourses: Boolean = false
) {
    companion object {
        fun parse(raw: String?): Me? {
            if (raw == null) return null
            return try {
                val o = JSONObject(raw)
                // A missing "ok" counts as false, so such a response gives null rather than a
                // half-filled account.
                if (!o.optBoolean("ok", false)) return null
                val c = o.optJSONObject("continue")
                // فقط وقتی course خالی نیست واقعاً پیشرفت هست.
                val card = if (c != null && c.optString("course", "").isNotEmpty())
                    // When absent, chapter defaults to empty, target defaults to "next", and done,
                    // total and percent become 0.
                    ContinueCard(
                        c.optString("course"), c.optString("chapter", ""),
                        c.optInt("done"), c.optInt("total"), c.optInt("percent"),
                        c.optString("target", "next")
                    ) else null
                // unread ممکن است در پاسخ نباشد → صفر امن.
                val u = o.optJSONObject("unread")
                // Arguments are passed by position, so their order must match the constructor.
                // Staff is read from inside "unread", not from the top level, and is false when
                // that object is absent.
                Me(
                    o.optString("username"), o.optString("full_name"),
                    o.optString("initials"), o.optString("email", ""),
                    o.optString("phone", ""), o.optString("joined", ""),
                    o.optBoolean("tfa"), o.optBoolean("bale"),
                    o.optBoolean("google"), o.optBoolean("teacher"), card,
                    u?.optInt("notifications") ?: 0,
                    u?.optInt("support") ?: 0, u?.optBoolean("staff") ?: false,
                    o.optString("avatar", ""),
                    o.optString("first_name", ""), o.optString("last_name", ""),
                    o.optString("bio", ""),
                    o.optBoolean("video_courses", false)
                )
            } catch (_: Exception) { null }
        }
    }
}
