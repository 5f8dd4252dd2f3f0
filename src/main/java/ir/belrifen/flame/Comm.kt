/*
 * Parses server JSON replies for notifications, support chat, the wallet and reports into the
 * app's row and page types. Every parser except msg takes nullable raw text and returns null when
 * it is null, cannot be parsed, or lacks a true "ok" flag, so null covers both missing data and
 * errors. Missing arrays are read as empty through arr, so a valid reply without a list gives an
 * empty page rather than null.
 */
package ir.belrifen.flame

import org.json.JSONArray
import org.json.JSONObject

object Comm {

    /**
     * Gives a fresh empty array for a missing or non-array field.
     */
    private fun arr(o: JSONObject, k: String): JSONArray = o.optJSONArray(k) ?: JSONArray()

    fun notifications(raw: String?): Pair<List<NotifItem>, Int>? {
        if (raw == null) return null
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok")) return null
            val arr = arr(o, "items")
            val items = mutableListOf<NotifItem>()
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                items += NotifItem(
                    n.optInt("id"), n.optString("kind"), n.optString("title"),
                    n.optString("body", ""), n.optString("icon", "🔔"),
                    n.optString("url", ""), n.optBoolean("read"), n.optString("when", ""),
                    n.optBoolean("support"), n.optString("target", ""),
                )
            }
            // The unread count is read from the top level, not counted from the items, and is 0
            // when absent.
            items to o.optInt("unread")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * support calls this for each message, and it does no ok check itself. Without a "file" object
     * the name is empty, the size 0 and image false; read defaults to true.
     */
    fun msg(m: JSONObject): SupportMsg = SupportMsg(
        m.optInt("id"), m.optBoolean("mine"), m.optBoolean("staff"),
        m.optString("name", ""), m.optString("type", "text"), m.optString("text", ""),
        m.optString("time", ""), m.optString("date", ""), m.optString("reply", ""),
        m.optBoolean("read", true),
        m.optJSONObject("file")?.optString("name", "") ?: "",
        m.optJSONObject("file")?.optLong("size") ?: 0L,
        m.optJSONObject("file")?.optBoolean("image") ?: false,
        m.optString("edited", ""),
    )

    fun support(raw: String?): SupportPage? {
        if (raw == null) return null
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok")) return null
            val arr = arr(o, "messages")
            val msgs = mutableListOf<SupportMsg>()
            for (i in 0 until arr.length()) msgs += msg(arr.getJSONObject(i))
            // A null thread becomes 0, the same value optInt gives for an absent one.
            SupportPage(
                if (o.isNull("thread")) 0 else o.optInt("thread"), o.optBoolean("closed"),
                o.optInt("seen_upto"), o.optBoolean("more"), msgs, o.optBoolean("allow_files"),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun wallet(raw: String?): WalletPage? {
        if (raw == null) return null
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok")) return null
            val arr = arr(o, "items")
            val items = mutableListOf<WalletRow>()
            for (i in 0 until arr.length()) {
                val w = arr.getJSONObject(i)
                items += WalletRow(
                    w.optInt("id"), w.optString("kind"), w.optString("label"),
                    w.optLong("amount_toman"), w.optLong("balance_toman"),
                    w.optString("note", ""), w.optString("date", ""), w.optString("time", ""),
                )
            }
            WalletPage(items, o.optBoolean("more"), o.optLong("balance_toman"))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the whole parsed object when ok is true and leaves reading its fields to the caller.
     */
    fun report(raw: String?): JSONObject? {
        if (raw == null) return null
        return try {
            val o = JSONObject(raw)
            if (o.optBoolean("ok")) o else null
        } catch (_: Exception) {
            null
        }
    }
}
