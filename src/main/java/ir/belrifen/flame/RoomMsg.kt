/*
 * Turns chat-message JSON into RoomMsg values, using defaults for missing keys. As a side effect,
 * of merges any attached poll into RoomChatLive and keeps only the poll's id. list converts a
 * whole array.
 */
package ir.belrifen.flame

import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields are fixed except seen. Reply fields are 0, "" or false when there is no reply object,
 * and file fields likewise when there is no file.
 */
class RoomMsg(
    val id: Int, val type: String, val mine: Boolean, val uid: Int,
    val name: String, val staff: Boolean, val initials: String,
    val text: String, val time: String, val date: String,
    val replyId: Int, val replyName: String, val replyText: String, val replyMine: Boolean,
    val fileName: String, val fileSize: Long, val image: Boolean,
    /** آیا پیام سنجاق شده است */
    val pinned: Boolean = false,
    /** شناسهٔ نظرسنجیِ چسبیده به این پیام (۰ = نظرسنجی‌ای در کار نیست) */
    val pollId: Int = 0,
    /** برچسبِ «ویرایش‌شده» ("" = دست نخورده) */
    val edited: String = "",
) {
    /** پیام فایل (تصویر یا غیرتصویر) */
    val hasFile get() = type == "image" || type == "file"
    /** تعداد دیده‌شدن‌های پیام (seen_count) */
    var seen = 0

    companion object {
        fun of(m: JSONObject): RoomMsg {
            val r = m.optJSONObject("reply"); val f = m.optJSONObject("file")
            // نظرسنجیِ همراه پیام را در RoomChatLive ادغام کن
            val poll = m.optJSONObject("poll")?.also { RoomChatLive.mergePoll(it) }
            // pollId is 0 when the message has no poll object.
            val pollId = poll?.optInt("id") ?: 0
            return RoomMsg(
                m.optInt("id"), m.optString("type", "text"), m.optBoolean("mine"),
                m.optInt("uid"), m.optString("name", ""), m.optBoolean("staff"),
                m.optString("initials", "?"), m.optString("text", ""),
                m.optString("time", ""), m.optString("date", ""),
                r?.optInt("id") ?: 0, r?.optString("name", "") ?: "", r?.optString("text", "") ?: "",
                r?.optBoolean("mine") ?: false,
                f?.optString("name", "") ?: "", f?.optLong("size") ?: 0L, f?.optBoolean("image") ?: false,
                m.optBoolean("pinned"), pollId, m.optString("edited", "")
            ).also { it.seen = m.optInt("seen_count", 0) }
        }
        /**
         * A null array gives an empty list.
         */
        fun list(a: JSONArray?): List<RoomMsg> {
            val out = ArrayList<RoomMsg>()
            if (a != null) for (i in 0 until a.length()) {
                // An element that throws is dropped, so the result can be shorter than the array.
                try { out.add(of(a.getJSONObject(i))) } catch (_: Exception) {}
            }
            return out
        }
    }
}
