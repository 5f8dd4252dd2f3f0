/*
 * The profile's pages, drawn under tab 4 by sub: the notifications ("notifs"), the support thread
 * ("support"), the wallet ("wallet"), the social feed ("social") and one post with its comments
 * ("post:<id>"). The first three load through openPage, so their answers wait in pageJson; the feed
 * and the open post live in Social, and the wallet's pages add up in Wallet.page.
 */
package ir.belrifen.flame

import android.widget.EditText
import org.json.JSONObject

/** Draws the profile page named by sub; false when sub names none and the profile itself shows. */
fun MainActivity.renderProfilePage(): Boolean {
    // The exact names are checked first; any sub with the "post:" prefix then goes to renderPost,
    // which reads the post's id from Social.
    when {
        sub == "notifs" -> renderNotifs()
        sub == "support" -> renderSupport()
        sub == "wallet" -> renderWallet()
        sub == "social" -> renderSocial()
        sub.startsWith("post:") -> renderPost()
        else -> return false
    }
    return true
}

fun MainActivity.openNotifs() = openPage("notifs") { Api.fetchNotifications(it) }
fun MainActivity.openSupport() = openPage("support") { Api.support(it) }
/**
 * Clearing Wallet.page makes renderWallet parse the fresh first page from pageJson instead of
 * showing pages collected earlier; 0 asks for the newest rows.
 */
fun MainActivity.openWallet() { Wallet.page = null; openPage("wallet") { Api.wallet(it, 0) } }

private fun MainActivity.input(hint: String) = EditText(this).apply {
    this.hint = hint; setTextColor(p.text); setHintTextColor(p.muted); textSize = 15f
}

/** A notice opens read: the server marks it and answers with the list again. */
private fun MainActivity.renderNotifs() {
    // When pageHead gives false, nothing more of this page is drawn.
    if (!pageHead("")) return
    // A missing or unparsable answer gives null, and the page stops after its head.
    val (items, unread) = Comm.notifications(pageJson[sub]) ?: return
    content.addView(sectionHeader(if (unread > 0) "اعلان‌ها · " + fa(unread) + " تازه" else "اعلان‌ها"))
    if (items.isEmpty()) content.addView(ui.text("اعلانی نداری.", 14f, p.muted, center = true, top = 24))
    for (n in items) {
        val line = listOf(n.body, n.time).filter { it.isNotEmpty() }.joinToString(" · ")
        content.addView(optionRow(Icon.BELL, n.icon + " " + n.title, line.ifEmpty { null }, !n.read) {
            // Only an unread notice calls the server. Its answer replaces pageJson["notifs"], so
            // the redraw shows the new read state. The redraw happens only if the user is still on
            // this page.
            if (!n.read) apiTask({ Api.readNotification(it, n.id) }) { body, err ->
                if (body != null) pageJson["notifs"] = body else Snack.show(this, err ?: "", true)
                if (sub == "notifs") render()
            }
            // Navigation happens at once and does not wait for the read call to finish.
            if (n.support) openSupport() else if (n.url.isNotEmpty()) openWeb(n.url, n.title, false)
        })
    }
}

private fun MainActivity.renderSupport() {
    if (!pageHead("")) return
    val s = Comm.support(pageJson[sub]) ?: return
    content.addView(sectionHeader("پشتیبانی"))
    if (s.messages.isEmpty()) content.addView(ui.text("پیامی نیست؛ سؤالت را بنویس.", 14f, p.muted, center = true, top = 16))
    for (m in s.messages) content.addView(ui.card(8, 12).apply {
        addView(ui.text(if (m.mine) "من" else m.name, 12f, if (m.staff) p.accent else p.muted, bold = true))
        addView(ui.text(m.text, 14f, p.text, top = 4))
        // "Seen" is added only to the user's own messages with an id up to seenUpto. With seenUpto
        // 40, own messages 38 and 40 are marked, but 41 is not.
        addView(ui.text(Wallet.fa(m.date + " " + m.time) + if (m.mine && m.id <= s.seenUpto) " · دیده شد" else "", 11f, p.muted, top = 4))
    })
    if (s.closed) content.addView(ui.text("این گفت‌وگو بسته شد؛ پیامِ تازه گفت‌وگوی تازه‌ای باز می‌کند.", 13f, p.muted, top = 12))
    val box = input("پیامت به پشتیبانی")
    content.addView(box, ui.lp(12))
    content.addView(ui.action("فرستادن", null, primary = true) {
        val text = box.text.toString().trim()
        if (text.isEmpty()) return@action
        // On success, the server's answer is the updated thread; it replaces pageJson["support"]
        // so the redraw shows the sent message.
        apiTask({ Api.sendSupport(it, text) }) { body, err ->
            if (body == null) { Snack.show(this, err ?: "", true); return@apiTask }
            pageJson["support"] = body
            if (sub == "support") render()
        }
    })
}

/**
 * 1250000 formats as "1,250,000"; the commas become the Persian thousands separator, and Wallet.fa
 * converts the digits.
 */
private fun toman(n: Long) = Wallet.fa("%,d".format(java.util.Locale.US, n).replace(',', '٬')) + " تومان"

/** The balance, then the history a page at a time; «بیشتر» asks for the rows before the last. */
private fun MainActivity.renderWallet() {
    if (!pageHead("")) return
    // A cached Wallet.page wins over pageJson, so rows added by «بیشتر» survive a redraw. The
    // first draw parses pageJson and caches the result.
    val w = Wallet.page ?: Comm.wallet(pageJson[sub])?.also { Wallet.page = it } ?: return
    content.addView(sectionHeader("کیف پول"))
    content.addView(ui.text(toman(w.balanceToman), 24f, p.text, bold = true, center = true, top = 8))
    content.addView(ui.text("موجودی", 13f, p.muted, center = true))
    if (w.items.isEmpty()) content.addView(ui.text("هنوز تراکنشی نداری.", 14f, p.muted, center = true, top = 16))
    for (r in w.items) content.addView(optionRow(Icon.WALLET, r.label + " · " + toman(r.amountToman),
        listOf(r.note, Wallet.fa(r.date + " " + r.time)).filter { it.isNotBlank() }.joinToString(" · "), false) {})
    if (w.more) content.addView(ui.linkButton("بیشتر") {
        apiTask({ Api.wallet(it, w.items.last().id) }) { body, err ->
            val next = Comm.wallet(body) ?: run { Snack.show(this, err ?: "", true); return@apiTask }
            // Old and new rows are joined in order. more and the balance come from the newest
            // answer.
            Wallet.page = WalletPage(w.items + next.items, next.more, next.balanceToman)
            if (sub == "wallet") render()
        }
    })
}

// ----- social -----

fun MainActivity.openSocial() {
    // The page is drawn before the load starts, so it shows its loading line at once.
    sub = "social"; render()
    loadSocial("")
}

/** Loads the feed's first page (cursor "") or the next one after Social.next. */
private fun MainActivity.loadSocial(cursor: String) {
    // A load already in flight blocks a second one; the callback clears the flag on success or
    // failure.
    if (Social.loading) return
    Social.loading = true; Social.error = null
    apiTask({ Api.socialFeed(it, cursor) }) { body, err ->
        Social.loading = false
        val page = Social.feed(body)
        if (page == null) Social.error = err ?: "فید باز نشد."
        else {
            // Cursor "" replaces the list, and any other cursor appends to it. An empty next hides
            // the "older posts" button.
            if (cursor.isEmpty()) Social.posts.clear()
            Social.posts.addAll(page.first); Social.next = page.second
            Social.loaded = true; Social.at = System.currentTimeMillis()
        }
        if (sub == "social") render()
    }
}

private fun MainActivity.postCard(s: SocialPost, open: Boolean) = ui.card(8, 12).apply {
    addView(ui.text(s.author.name + (if (s.author.staff) " · پشتیبان" else "") + " · " + s.time, 12f, p.muted, bold = true))
    if (s.text.isNotEmpty()) addView(ui.text(s.text, 15f, p.text, top = 4))
    if (s.code.isNotEmpty()) addView(ui.text(s.code, 13f, p.text, top = 6).apply {
        // Code is forced left-to-right and monospace, so it reads correctly inside the
        // right-to-left layout.
        textDirection = android.view.View.TEXT_DIRECTION_LTR; typeface = android.graphics.Typeface.MONOSPACE
        background = ui.rounded(p.surface2, 8); setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6))
    })
    addView(ui.text("❤ " + fa(s.likes) + "   💬 " + fa(s.comments), 12f, p.muted, top = 6))
    if (open) setOnClickListener { if (ui.tapOk()) openPost(s.id) }
}

private fun MainActivity.renderSocial() {
    content.addView(ui.linkButton("‹ بازگشت", 0) { sub = ""; render() })
    content.addView(sectionHeader("فضای اجتماعی"))
    content.addView(optionRow(Icon.PLUS, "نوشتنِ پست", null, true) { compose() })
    Social.error?.let { content.addView(ui.text(it, 14f, p.muted, center = true, top = 16)) }
    // The loading line shows only before the first successful load, and only while there is no
    // error.
    if (!Social.loaded && Social.error == null) content.addView(ui.text("در حال بارگذاری…", 14f, p.muted, center = true, top = 16))
    for (s in Social.posts) content.addView(postCard(s, true))
    if (Social.next.isNotEmpty()) content.addView(ui.linkButton("پست‌های قدیمی‌تر") { loadSocial(Social.next) })
}

/** The compose sheet: text, and code in Social.lang when showCode is on. */
private fun MainActivity.compose() {
    val d = AppDialog(this).title("پستِ تازه")
    Social.textInput = d.field("چه در ذهنت است؟", maxLen = 2000)
    Social.codeInput = d.field("کد (اختیاری)", ltr = true, maxLen = 4000)
    d.button("انتشار", AppDialog.Kind.PRIMARY) {
        val text = Social.textInput?.text.toString().trim()
        val code = Social.codeInput?.text.toString().trim()
        // Language is sent only when code was typed; otherwise an empty string goes to the server.
        Social.showCode = code.isNotEmpty()
        // An empty post, or a tap while a send is in flight, does nothing, which stops double
        // posting.
        if ((text.isEmpty() && code.isEmpty()) || Social.sending) return@button
        Social.sending = true
        apiTask({ Api.socialCreate(it, text, code, if (Social.showCode) Social.lang else "") }) { body, err ->
            Social.sending = false
            if (body == null) { Snack.show(this, err ?: "", true); return@apiTask }
            Social.resetCompose()
            // After a post is published, the feed reloads from its first page, but only if the
            // user is still on the feed.
            if (sub == "social") loadSocial("")
        }
    }
    d.button("بی‌خیال", AppDialog.Kind.SECONDARY) { Social.resetCompose() }
    d.show()
}

private fun MainActivity.openPost(id: Int) {
    sub = "post:$id"
    // A post already in the feed shows at once while the full post loads, and the previous post's
    // comments are cleared so they never appear under this one.
    Social.detail = Social.find(id); Social.comments.clear(); Social.detailError = null
    render()
    loadPost(id)
}

private fun MainActivity.loadPost(id: Int) {
    Social.detailLoading = true
    apiTask({ Api.socialPost(it, id) }) { body, err ->
        Social.detailLoading = false
        showPost(id, body, err)
    }
}

/** Shows a post and its comments from the server's answer, which reading and commenting both give. */
private fun MainActivity.showPost(id: Int, body: String?, err: String?) {
    try {
        // A null body throws into the catch, so no body, bad JSON and a missing "post" all set
        // detailError. A post already in Social.detail stays, and renderPost shows that error only
        // when detail is null.
        val o = JSONObject(body ?: throw IllegalStateException())
        Social.detail = Social.post(o.getJSONObject("post"))
        Social.comments.clear()
        o.optJSONArray("comments")?.let { a -> for (i in 0 until a.length()) Social.comments.add(Social.comment(a.getJSONObject(i))) }
    } catch (_: Exception) { Social.detailError = err ?: "پست باز نشد." }
    // The redraw happens only if this same post is still open.
    if (sub == "post:$id") render()
}

private fun MainActivity.renderPost() {
    content.addView(ui.linkButton("‹ بازگشت", 0) { sub = "social"; render() })
    val s = Social.detail
    if (s == null) {
        content.addView(ui.text(Social.detailError ?: "در حال بارگذاری…", 14f, p.muted, center = true, top = 24)); return
    }
    content.addView(postCard(s, false))
    content.addView(sectionHeader("نظرها"))
    for (c in Social.comments) content.addView(ui.card(6, 10).apply {
        addView(ui.text(c.author.name + " · " + c.time, 12f, p.muted, bold = true))
        addView(ui.text(c.text, 14f, p.text, top = 2))
    })
    val box = input("نظرت را بنویس").also { Social.commentInput = it }
    content.addView(box, ui.lp(12))
    content.addView(ui.action("فرستادنِ نظر", null, primary = true) {
        val text = box.text.toString().trim()
        if (text.isEmpty() || Social.commentSending) return@action
        Social.commentSending = true
        // Commenting answers in the same shape as reading, so showPost redraws the post with its
        // new comment list.
        apiTask({ Api.socialComment(it, s.id, text) }) { body, err ->
            Social.commentSending = false
            if (body == null) Snack.show(this, err ?: "", true) else showPost(s.id, body, null)
        }
    })
}
