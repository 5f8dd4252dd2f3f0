/*
 * Asks whom to send to: a username and an optional note. The username is looked up on the server
 * (Share.who) before onPick runs, so the caller gets the user's display name too; an unknown user
 * keeps the dialog open with the reason.
 */
package ir.belrifen.flame

import android.app.Activity
import org.json.JSONObject

object UserPicker {
    /** [chat] says a conversation is sent rather than a file, which only changes the note's hint. */
    fun show(act: Activity, ui: Ui, p: Palette, title: String, subtitle: String, chat: Boolean,
             onPick: (user: String, userName: String, note: String) -> Unit) {
        val d = AppDialog(act).title(title)
        d.add(ui.text(subtitle, 13f, p.muted, top = 2))
        val user = d.field("نامِ کاربری", ltr = true, maxLen = 40, top = 10)
        val note = d.field(if (chat) "چند کلمه درباره‌ی این گفتگو (اختیاری)" else "یادداشت (اختیاری)", maxLen = 200)
        d.button("فرستادن", AppDialog.Kind.PRIMARY, dismiss = false) {
            val name = user.text.toString().trim().removePrefix("@")
            if (name.isEmpty()) { Snack.show(act, "نامِ کاربری را بنویس.", true); return@button }
            Thread {
                val found = try { Share.who(act.applicationContext, name) } catch (e: Exception) { e }
                act.runOnUiThread {
                    if (act.isDestroyed) return@runOnUiThread
                    if (found is Exception) {
                        Snack.show(act, if (found is Agent.Fail && found.code == 404) "کاربری با این نام پیدا نشد."
                            else found.message ?: "پیدا نشد.", true)
                        return@runOnUiThread
                    }
                    d.dismiss()
                    val o = found as JSONObject
                    onPick(o.optString("user", name), o.optString("name", name), note.text.toString().trim())
                }
            }.start()
        }
        d.button("بی‌خیال", AppDialog.Kind.SECONDARY)
        d.show()
    }
}
