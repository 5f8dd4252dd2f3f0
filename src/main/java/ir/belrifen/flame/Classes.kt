/*
 * Turns the server's JSON about live classes into LiveClass values and meeting-feature lists, and
 * formats class start times as Persian text. parse and parseTime turn the raw JSON into epoch
 * milliseconds. whenText and countdown turn those milliseconds back into display text, measured
 * against a current time the caller passes in. The object holds no mutable state, so its functions
 * can be called in any order.
 */
package ir.belrifen.flame

import java.time.ZoneId

/** زنگِ کلاس: فهرستِ کلاس‌ها از فیلدِ `classes` خوانده میشود.
 *  زمان‌ها ISO است و در اینجا به ساعتِ تهران تبدیل میشود. */
object Classes {

    /**
     * A fixed zone, so "today" and the shown hour follow Tehran's calendar whatever zone the
     * device uses.
     */
    private val TEHRAN = ZoneId.of("Asia/Tehran")

    /**
     * label falls back to key when the JSON omits it, and default is false when omitted.
     */
    class MeetingFeature(val key: String, val label: String, val default: Boolean)

    fun parse(raw: String): List<LiveClass>? {
        return try {
            // A missing or non-array "classes" field gives null, the same result as unreadable
            // JSON.
            val arr = org.json.JSONObject(raw).optJSONArray("classes") ?: return null
            val out = mutableListOf<LiveClass>()
            for (i in 0 until arr.length()) {
                // An element that is not an object throws, and the catch below drops the whole
                // list rather than skipping that element.
                val o = arr.getJSONObject(i)
                // A null scheduled_at becomes 0 through parseTime, which whenText shows as not yet
                // scheduled; a null duration_min also becomes 0.
                out += LiveClass(
                    o.optString("slug", ""),
                    o.optString("title", ""),
                    o.optString("class_title", ""),
                    o.optString("host_name", ""),
                    parseTime(if (o.isNull("scheduled_at")) "" else o.optString("scheduled_at", "")),
                    o.optBoolean("is_live", false),
                    o.optBoolean("joinable", false),
                    o.optBoolean("is_host", false),
                    o.optBoolean("is_private", false),
                    if (o.isNull("duration_min")) 0 else o.optInt("duration_min", 0),
                    o.optString("guest_path", ""),
                )
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /** ویژگی‌های قابلِ تنظیمِ جلسه. اگر خالی/ناخوانا بود، فهرستِ پیش‌فرض برمیگردد. */
    fun meetingFeatures(raw: String?): List<MeetingFeature> {
        val out = mutableListOf<MeetingFeature>()
        try {
            // A null raw is read as an empty object, so it falls through to the default list
            // below.
            val arr = org.json.JSONObject(raw ?: "{}").optJSONArray("meeting_features")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing "key" makes getString throw, and the catch then clears every
                    // feature read so far.
                    out += MeetingFeature(o.getString("key"), o.optString("label", o.getString("key")), o.optBoolean("default", false))
                }
            }
        } catch (_: Exception) {
            out.clear()
        }
        // An empty array and a failed parse both end here, so the caller always gets a non-empty
        // list.
        if (out.isEmpty()) {
            out += MeetingFeature("mic", "میکروفون", true)
            out += MeetingFeature("camera", "دوربین", false)
            out += MeetingFeature("screen", "اشتراکِ صفحه و پخشِ فایلِ صوتی/ویدیویی", true)
            out += MeetingFeature("whiteboard", "تخته\u200cی اشتراکی و ارائه\u200cی PDF", false)
            out += MeetingFeature("emoji", "واکنشِ ایموجی", true)
            out += MeetingFeature("chat", "چت", true)
            out += MeetingFeature("hand", "دست بلند کردن", true)
            out += MeetingFeature("files", "دیدنِ فایل\u200cهای جلسه", true)
        }
        return out
    }

    /** آیا ساختِ جلسه برای این حساب مجاز است؟ */
    fun canCreateMeeting(raw: String?): Boolean = try {
        // A null raw gives false before any parsing.
        if (raw == null) false else org.json.JSONObject(raw).optBoolean("can_create_meeting", false)
    } catch (_: Exception) { false }

    /**
     * OffsetDateTime.parse needs an explicit offset; text without one throws and, like empty text,
     * gives 0.
     */
    private fun parseTime(s: String): Long = if (s.isEmpty()) 0L else try {
        java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli()
    } catch (_: Exception) {
        0L
    }

    /**
     * Replaces each ASCII digit d with the character at index d of fa and leaves every other
     * character, such as ':', unchanged.
     */
    fun faText(s: String): String {
        val fa = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"
        return s.map { if (it in '0'..'9') fa[it - '0'] else it }.joinToString("")
    }

    private fun dayName(d: java.time.DayOfWeek): String = when (d) {
        java.time.DayOfWeek.SATURDAY -> "شنبه"
        java.time.DayOfWeek.SUNDAY -> "یکشنبه"
        java.time.DayOfWeek.MONDAY -> "دوشنبه"
        java.time.DayOfWeek.TUESDAY -> "سه\u200cشنبه"
        java.time.DayOfWeek.WEDNESDAY -> "چهارشنبه"
        java.time.DayOfWeek.THURSDAY -> "پنجشنبه"
        java.time.DayOfWeek.FRIDAY -> "جمعه"
    }

    /** «امروز / فردا / شنبه ساعتِ ۲۰:۳۰» — زمانِ برگزاری، به ساعتِ تهران. */
    fun whenText(startMs: Long, nowMs: Long): String {
        // Zero or a negative value means an unknown time, which is what parseTime returns for
        // empty or bad input.
        if (startMs <= 0L) return "زمانِ برگزاری هنوز تعیین نشده"
        val dt = java.time.Instant.ofEpochMilli(startMs).atZone(TEHRAN)
        val today = java.time.Instant.ofEpochMilli(nowMs).atZone(TEHRAN).toLocalDate()
        // Days are counted between Tehran calendar dates, not 24-hour spans: a start at 00:30 seen
        // at 23:00 the evening before gives 1 and reads as tomorrow.
        val days = java.time.temporal.ChronoUnit.DAYS.between(today, dt.toLocalDate())
        // Beyond one day either way only the weekday is named, so starts 2 and 9 days ahead read
        // the same, and so do past ones.
        val day = when {
            days == 0L -> "امروز"
            days == 1L -> "فردا"
            days == -1L -> "دیروز"
            else -> dayName(dt.dayOfWeek)
        }
        // Hour and minute are zero-padded before digit conversion, so 9:05 becomes "09:05".
        val hm = faText("${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}")
        return "$day ساعتِ $hm"
    }

    /** «۳ روز و ۲ ساعت دیگر» به فارسی. */
    fun countdown(startMs: Long, nowMs: Long): String {
        val diff = startMs - nowMs
        if (diff <= 0L) return ""
        // Integer division drops leftover seconds, so 59,999 ms gives 0 minutes and the "less than
        // a minute" text.
        val totalMin = diff / 60_000L
        // Example: 4,445 minutes gives 3 days; 4,445 % 1,440 = 125 gives 2 hours, and 4,445 % 60 =
        // 5 minutes.
        val days = totalMin / (60 * 24)
        val hours = (totalMin % (60 * 24)) / 60
        val minutes = totalMin % 60
        // Only the two largest units are shown, so the 5 minutes in that example are dropped.
        return when {
            days >= 1 -> "${fa(days.toInt())} روز و ${fa(hours.toInt())} ساعت دیگر"
            hours >= 1 -> "${fa(hours.toInt())} ساعت و ${fa(minutes.toInt())} دقیقه دیگر"
            minutes >= 1 -> "${fa(minutes.toInt())} دقیقه دیگر"
            else -> "کمتر از یک دقیقه دیگر"
        }
    }
}
