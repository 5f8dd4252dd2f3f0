/*
 * Holds process-wide state for the social feed, the open post with its comments, and the compose
 * sheet, plus parsers that build SocialPost and SocialComment from server JSON. feed returns a
 * page of parsed posts with the response's next string, or null for a missing, non-ok or malformed
 * response. resetCompose clears only the compose fields, while clear returns every field, compose
 * included, to its initial value.
 */
package ir.belrifen.flame

import android.graphics.Bitmap
import android.widget.EditText
import org.json.JSONObject

/** فضای اجتماعی: وضعیتِ فید، جزئیاتِ پست و برگهٔ نوشتن. */
object Social {
    val posts = ArrayList<SocialPost>(); var next = ""; var loaded = false; var loading = false; var error: String? = null
    var at = 0L
    var detail: SocialPost? = null; val comments = ArrayList<SocialComment>()
    var detailLoading = false; var detailError: String? = null; var commentInput: EditText? = null; var commentSending = false
    // برگهٔ نوشتن
    var textInput: EditText? = null; var codeInput: EditText? = null; var showCode = false; var lang = "python"
    /**
     * images keeps raw bytes and thumbs decoded bitmaps for the compose sheet; resetCompose
     * empties both.
     */
    val images = ArrayList<ByteArray>(); val thumbs = ArrayList<Bitmap>()
    const val MAX_IMAGES = 4; var sending = false; var preparing = false

    val LANGS = listOf("python" to "Python", "javascript" to "JavaScript", "html" to "HTML", "css" to "CSS",
            "sql" to "SQL", "bash" to "Bash", "json" to "JSON", "text" to "متن ساده")
    val REASONS = listOf("spam" to "تبلیغ یا اسپم", "abuse" to "توهین یا آزار",
            "sexual" to "محتوای نامناسب", "offtopic" to "بی‌ربط به فضای آموزشی", "other" to "سایر")

    /**
     * A missing author object gives empty strings and staff false rather than failing.
     */
    private fun author(o: JSONObject?) = SocialAuthor(o?.optString("name", "") ?: "", o?.optString("avatar", "") ?: "",
            o?.optString("initials", "") ?: "", o?.optBoolean("staff") ?: false)
    fun post(o: JSONObject): SocialPost {
        val imgs = ArrayList<SocialImage>()
        // Non-object entries in images are skipped, and missing w or h become 0.
        o.optJSONArray("images")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let {
            imgs.add(SocialImage(it.optString("thumb", ""), it.optString("full", ""), it.optInt("w"), it.optInt("h")))
        } }
        return SocialPost(o.optInt("id"), author(o.optJSONObject("author")), o.optString("text", ""),
                o.optString("code", ""), o.optString("lang", ""), imgs, o.optInt("likes"), o.optInt("comments"),
                o.optBoolean("liked"), o.optBoolean("mine"), o.optBoolean("can_remove"), o.optString("when", ""))
    }
    fun comment(o: JSONObject) = SocialComment(o.optInt("id"), author(o.optJSONObject("author")),
            o.optString("text", ""), o.optString("when", ""), o.optBoolean("mine"), o.optBoolean("can_remove"))
    fun feed(raw: String?): Pair<List<SocialPost>, String>? = try {
        val r = JSONObject(raw ?: return null); if (!r.optBoolean("ok")) null else {
            // getJSONObject throws on a non-object entry, and the outer catch then turns the whole
            // page into null.
            val list = ArrayList<SocialPost>(); r.optJSONArray("posts")?.let { a -> for (i in 0 until a.length()) list.add(post(a.getJSONObject(i))) }
            Pair(list, r.optString("next", ""))
        }
    } catch (_: Exception) { null }

    fun find(id: Int) = posts.find { it.id == id }
    fun resetCompose() {
        textInput = null; codeInput = null; showCode = false; lang = "python"; images.clear(); thumbs.clear()
        sending = false; preparing = false
    }
    fun clear() {
        posts.clear(); next = ""; loaded = false; loading = false; error = null; at = 0L
        detail = null; comments.clear(); detailLoading = false; detailError = null; commentInput = null; commentSending = false
        resetCompose()
    }
}
