/*
 * Shows a screen of files and assistant chats exchanged with other users, split into an incoming
 * and an outgoing box, where the user can download, open, remove or send files. All screen state
 * lives in the activity's fields, and after each change render() rebuilds the whole scrolling
 * column from data, box and the per-token maps. Network calls on Share run on plain threads and
 * post their results back with runOnUiThread, doing nothing once the activity is destroyed.
 * Progress views are re-created on every render, so progress callbacks look them up through bars,
 * sendBar and sendText at each tick instead of keeping their own references.
 */
package ir.belrifen.flame

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

// اشتراکِ فایل با کاربرانِ دیگر: فهرستِ دریافتی‌ها و فرستاده‌ها، دانلود و ارسالِ فایل.
class ShareActivity : Activity() {
    private lateinit var palette: Palette
    private lateinit var uiBuilder: Ui
    private lateinit var column: LinearLayout
    /**
     * Last list response for the current box; null means not loaded yet or cleared by a box
     * switch, and render() then shows a placeholder instead of items.
     */
    private var data: JSONObject? = null
    private var box = "in"           // «in» = دریافتی، «out» = فرستاده‌ها
    /**
     * Set while a list request is in flight; render() only uses it to choose the placeholder text.
     */
    private var loading = false
    /**
     * Single status message under the header; say() only sets it, so callers must call render() to
     * show it.
     */
    private var note = ""
    private var noteBad = false
    private var sending = ""          // نامِ فایلِ در حالِ ارسال
    private var sendBar: ProgressBar? = null
    private var sendText: TextView? = null
    /**
     * Survives re-renders and box switches, so a file downloaded earlier in this activity shows an
     * open button instead of a download button.
     */
    private val saved = HashMap<String, Uri>()    // token → محل دریافتی‌ها
    /**
     * Error text from the last failed download of each token; fetch() clears it when the download
     * is retried.
     */
    private val failed = HashMap<String, String>()
    /**
     * render() clears this and itemView() refills it for tokens in busy, so it always points at
     * the progress views currently on screen.
     */
    private val bars = HashMap<String, Pair<ProgressBar, TextView>>()  // ردیفِ درحالِ دانلود
    /**
     * fetch() uses the result of add() to refuse a second download of a token already in progress.
     */
    private val busy = HashSet<String>()          // توکن‌هایی که دانلودشان جاری است

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // The install id is handed to Api before any request this screen makes.
        Api.setInstallId(Prefs.installId(ctx))
        palette = Themes.resolve(ctx)
        uiBuilder = Ui(ctx, palette)
        window.statusBarColor = palette.bg
        window.navigationBarColor = palette.bg

        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(palette.bg)
        root.fitsSystemWindows = true

        val header = LinearLayout(ctx)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(uiBuilder.dp(8), uiBuilder.dp(6), uiBuilder.dp(12), uiBuilder.dp(6))
        val back = uiBuilder.linkButton("‹", 0) { finish() }
        back.textSize = 26f
        back.layoutParams = LinearLayout.LayoutParams(uiBuilder.dp(48), uiBuilder.dp(48))
        back.contentDescription = "بازگشت"
        header.addView(back)
        val title = uiBuilder.text("اشتراکِ فایل", 17f, palette.text, bold = true)
        title.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        header.addView(title)
        root.addView(header, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val scroll = ScrollView(ctx)
        scroll.isFillViewport = true
        column = LinearLayout(ctx)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(uiBuilder.dp(16), uiBuilder.dp(4), uiBuilder.dp(16), uiBuilder.dp(28))
        scroll.addView(column)
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Checked after setContentView; the return skips render() and load(), so an unpaired user
        // gets no list request.
        if (!Prefs.isPaired(ctx)) {
            Snack.show(this, "اول وارد حسابت شو.")
            finish()
            return
        }
        // Draws the screen from empty state before the first list request starts.
        render()
        load()
    }

    /* ---------- دریافتِ فهرست ---------- */

    private fun load() {
        loading = true
        // The box is captured so a response that arrives after the user switched boxes can be
        // recognised and dropped.
        val which = box
        Thread {
            var result: JSONObject? = null
            var error: String? = null
            try {
                // An Agent.Fail message is shown as-is; any other exception gets a generic
                // message.
                result = Share.list(applicationContext, which)
            } catch (e: Agent.Fail) {
                error = e.message
            } catch (e: Exception) {
                error = "فهرست گرفته نشد."
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                loading = false
                // loading is cleared even for a stale response, but its data is not stored for the
                // wrong box.
                if (which != box) return@runOnUiThread
                // On failure the previous data is kept and only the note is set.
                if (result != null) data = result else if (error != null) say(error!!, true)
                render()
            }
        }.start()
    }

    private fun say(text: String, bad: Boolean) { note = text; noteBad = bad }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop(this) }

    /**
     * Builds a tappable rounded label; on selects the accent colour, accent border and bold text,
     * and the click runs onClick only when uiBuilder.tapOk() returns true.
     */
    private fun pill(title: String, on: Boolean, onClick: () -> Unit): TextView {
        val tv = uiBuilder.text(title, 14f, if (on) palette.accent else palette.muted, bold = on, center = true)
        tv.minHeight = uiBuilder.dp(44); tv.gravity = Gravity.CENTER
        tv.setPadding(uiBuilder.dp(12), uiBuilder.dp(6), uiBuilder.dp(12), uiBuilder.dp(6))
        tv.isClickable = true
        tv.background = uiBuilder.ripple(
            uiBuilder.rounded(palette.surface, 14, if (on) palette.accent else palette.border, 1), 14)
        tv.setOnClickListener { if (uiBuilder.tapOk()) onClick() }
        return tv
    }

    /**
     * A max of 1000 gives tenth-of-a-percent steps; the label keeps its starting text until the
     * first setProgress call.
     */
    private fun progressRow(): Pair<ProgressBar, TextView> {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 1000
        bar.layoutParams = uiBuilder.lp(8)
        val label = uiBuilder.text("در حالِ شروع…", 12f, palette.muted, top = 2)
        return bar to label
    }

    /**
     * For example sent 2,500,000 and total 10,000,000 give progress 250 and a label of 25%, since
     * integer division truncates; with an unknown total (zero or less) the bar turns indeterminate
     * and only the bytes so far are shown.
     */
    private fun setProgress(row: Pair<ProgressBar, TextView>, sent: Long, total: Long) {
        if (total > 0) {
            row.first.isIndeterminate = false
            row.first.progress = (1000 * sent / total).toInt()
            row.second.text = Wallet.fa((100 * sent / total).toString()) + "٪ · " +
                Share.size(sent) + " از " + Share.size(total)
        } else {
            row.first.isIndeterminate = true
            row.second.text = Share.size(sent)
        }
    }

    /**
     * Rebuilds everything in order: intro text, send and direct-connect buttons, limits, send
     * progress, note, tabs, then the item list or a placeholder.
     */
    private fun render() {
        column.removeAllViews()
        bars.clear()
        val d = data
        val lim = d?.optJSONObject("limits")
        // Sending is allowed when limits or the can_send key are missing.
        val canSend = lim?.optBoolean("can_send", true) ?: true

        column.addView(uiBuilder.text(
            "برای کاربرانِ دیگرِ پایکورس فایل بفرست؛ با نامِ کاربری پیدایشان کن. هر چه برایت می‌فرستند هم همین‌جاست.",
            13f, palette.muted, top = 4))

        // The send button is hidden while an upload is running, so only one send at a time can be
        // started from this screen.
        if (sending.isEmpty() && canSend)
            column.addView(uiBuilder.action("📤 فرستادنِ فایل", null, true, 12) { pickFile() })

        // اتصالِ مستقیم با کامپیوترِ خودِ کاربر
        if (sending.isEmpty()) {
            column.addView(uiBuilder.action(
                "🔗 اتصالِ مستقیم با کامپیوترِ خودم",
                "بدونِ سرور و بدونِ سقفِ حجم؛ وقتی هر دو روی یک شبکه‌اند",
                false, 8) {
                startActivity(DirectActivity.intent(this))
            })
        }

        // The limits line appears only once a response with limits has arrived.
        lim?.let {
            val caps = if (canSend) ("هر فایل تا " + Share.size(it.optLong("max_bytes")) +
                " · فایل‌ها " + Wallet.fa(it.optInt("keep_days").toString()) +
                " روز نگه داشته و بعد پاک می‌شوند · امروز " +
                Wallet.fa(it.optInt("today").toString()) + " از " +
                Wallet.fa(it.optInt("daily_files").toString()) + " ارسال")
            else "ارسالِ فایل برای حسابِ تو فعال نیست."
            column.addView(uiBuilder.text(caps, 12f, palette.muted, top = 8))
        }

        // پیشرفتِ ارسالِ جاری
        if (sending.isNotEmpty()) {
            val card = uiBuilder.card(12)
            card.addView(uiBuilder.text("در حالِ فرستادنِ «" + sending + "»…", 14f, palette.text, bold = true))
            val row = progressRow()
            // Each render during a send replaces these with fresh views, so the next progress tick
            // fills the new bar, which starts back at zero until that tick.
            sendBar = row.first; sendText = row.second
            card.addView(row.first); card.addView(row.second)
            column.addView(card)
        }
        if (note.isNotEmpty())
            column.addView(uiBuilder.text(note, 14f, if (noteBad) palette.danger else palette.success,
                top = 10))

        // دو زبانه‌ی دریافتی و فرستاده‌ها
        val tabs = LinearLayout(this)
        tabs.orientation = LinearLayout.HORIZONTAL
        tabs.layoutParams = uiBuilder.lp(16)
        // The count of unseen incoming entries is added to the incoming tab label.
        val unseen = d?.optInt("unseen") ?: 0
        val inLab = "📥 دریافتی" + if (unseen > 0) " (" + Wallet.fa(unseen.toString()) + ")" else ""
        val tabIn = pill(inLab, box == "in") { switchBox("in") }
        val tabOut = pill("📤 فرستاده‌ها", box == "out") { switchBox("out") }
        tabs.addView(tabIn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginEnd = uiBuilder.dp(8) })
        tabs.addView(tabOut, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        column.addView(tabs)

        val items = d?.optJSONArray("items")
        // With no data there are no items to show, only the loading or failure text.
        if (d == null) {
            column.addView(uiBuilder.text(if (loading) "در حالِ گرفتن…" else "فهرست نیامد؛ اینترنت را بررسی کن.",
                14f, palette.muted, center = true, top = 28))
            return
        }
        if (items == null || items.length() == 0) {
            val msg = if (box == "in") "هنوز کسی چیزی برایت نفرستاده است." else "هنوز چیزی نفرستاده‌ای."
            column.addView(uiBuilder.text(msg, 14f, palette.muted, center = true, top = 28))
            return
        }
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped.
            items.optJSONObject(i)?.let { column.addView(itemView(it)) }
        }
    }

    /**
     * Ignores the already selected box; otherwise clearing data makes render() show the
     * placeholder while load() fetches the new box.
     */
    private fun switchBox(which: String) {
        if (box == which) return
        box = which; data = null; render(); load()
    }

    private fun itemView(v: JSONObject): LinearLayout {
        val token = v.optString("token")
        val kind = v.optString("kind")
        val mine = v.optBoolean("mine")
        val isChat = kind == "chat"
        val card = uiBuilder.card(10)
        // در صندوقِ ورودی، فایلِ تازه‌ی دیده‌نشده کناره‌ی تأکید دارد
        if (!mine && !v.optBoolean("seen")) card.background =
            uiBuilder.rounded(palette.surface, 18, palette.accent, 1)

        val icon = when (kind) { "chat" -> "💬"
            "agent" -> "🤖"
            else -> "📎" }
        card.addView(uiBuilder.text(icon + " " + v.optString("name") +
            (if (isChat) " — گفتگوی دستیار" else ""), 15f, palette.text, bold = true))

        val meta = ArrayList<String>()
        if (!isChat) meta.add(Share.size(v.optLong("size")))  // گفتگو حجمی ندارد
        meta.add((if (mine) "به " else "از ") + v.optString("user_name") + " (@" + v.optString("user") + ")")
        // The sender sees a chat's status from its seen flag, and a file's status from whether its
        // download count is above zero.
        if (mine) meta.add(if (isChat) (if (v.optBoolean("seen")) "دیده شد" else "هنوز ندیده")
            else (if (v.optInt("downloads") > 0) "دانلود شد" else "هنوز دانلود نشده"))
        card.addView(uiBuilder.text(meta.joinToString(" · "), 12f, palette.muted, top = 4))

        val note = v.optString("note")
        if (note.isNotEmpty()) card.addView(uiBuilder.text("«" + note + "»", 13f, palette.muted, top = 4))

        if (isChat) {
            // گفتگو فایل ندارد؛ همان گفتگوی دستیار باز می‌شود
            val open = pill(if (mine) "باز کردنِ گفتگو" else "دیدنِ گفتگو", false) {
                // The seen mark is sent in the background with errors ignored, and the list is not
                // reloaded, so the highlight stays until the next load.
                if (!mine && !v.optBoolean("seen")) Thread {
                    try { Share.seen(applicationContext, token) } catch (_: Exception) {}
                }.start()
                startActivity(AgentActivity.intent(this, v.optString("thread")))
            }
            open.layoutParams = uiBuilder.lp(10)
            card.addView(open)
        } else {
            // فایل: دانلود، یا باز کردنِ نسخه‌ی ذخیره‌شده
            val got = saved[token]
            if (got != null) {
                card.addView(uiBuilder.text("ذخیره شد در پوشه‌ی دانلود (BelriFen) ✓", 13f,
                    palette.success, top = 8))
                val open = pill("باز کردنِ فایل", false) { openFile(got) }
                open.layoutParams = uiBuilder.lp(8)
                card.addView(open)
            } else if (busy.contains(token)) {
                val row = progressRow()
                bars[token] = row
                card.addView(row.first); card.addView(row.second)
            } else {
                failed[token]?.let { card.addView(uiBuilder.text("دانلود نشد: " + it, 13f, palette.danger, top = 8)) }
                // The download pill is highlighted only for files received from others.
                val act = pill("دانلود", !mine) { fetch(token, v.optString("name")) }
                act.layoutParams = uiBuilder.lp(10)
                card.addView(act)
            }
        }

        // For the sender this revokes the entry from the server; for a receiver it only drops it
        // from their own list.
        card.addView(uiBuilder.linkButton(if (mine) "پس گرفتن" else "برداشتن از فهرست", 4) {
            AlertDialog.Builder(this)
                .setTitle(if (mine) "پس گرفتن" else "برداشتن از فهرست")
                .setMessage(if (mine) "گیرنده دیگر آن را نمی‌بیند و از سرور پاک می‌شود." else "فقط از فهرستِ تو برداشته می‌شود.")
                .setPositiveButton("بله") { _, _ ->
                    Thread {
                        var err: String? = null
                        try { Share.remove(applicationContext, token) }
                        catch (e: Exception) { err = e.message ?: "انجام نشد." }
                        runOnUiThread {
                            if (isDestroyed) return@runOnUiThread
                            // Success reloads the list; failure keeps the current data and shows
                            // the error.
                            if (err != null) { say(err!!, true); render() } else load()
                        }
                    }.start()
                }
                .setNegativeButton("نه", null)
                .show()
        })
        return card
    }

    /* ---------- دانلود ---------- */

    private fun fetch(token: String, name: String) {
        // add() returns false when this token is already downloading, so a repeated tap starts
        // nothing.
        if (!busy.add(token)) return
        failed.remove(token)
        // Re-rendering puts the progress row in place and into bars before the thread reports
        // progress.
        render()
        Thread {
            var got: Uri? = null
            var error: String? = null
            try {
                // Each progress tick looks the row up again in bars, because a render may have
                // replaced it or removed it when another box is shown.
                got = Share.download(applicationContext, token, name) { sent, total ->
                    runOnUiThread { bars[token]?.let { setProgress(it, sent, total) } }
                }
            } catch (e: Agent.Fail) { error = e.message }
            catch (e: Exception) { error = "دانلود انجام نشد." }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // The token leaves busy before its result is recorded, so the next render shows
                // either the open button or the error with a retry button.
                busy.remove(token)
                if (got != null) saved[token] = got else failed[token] = error ?: "دانلود انجام نشد."
                render()
            }
        }.start()
    }

    /** فایلِ دانلودشده را با برنامه‌ای که کاربر برگزیند باز می‌کند؛
     *  اگر برنامه‌ای برای آن نباشد، پیامی نشان داده می‌شود. */
    private fun openFile(uri: Uri) {
        // Any failure, including no app able to handle the file, ends in the snackbar message.
        try {
            val open = Intent(Intent.ACTION_VIEW)
            val type = contentResolver.getType(uri)
            // An unknown type falls back to a match for any type.
            open.setDataAndType(uri, type ?: "*/*")
            // The chosen app is granted read access to the content URI.
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(open, "باز کردن با"))
        } catch (e: Exception) {
            Snack.show(this, "برنامه‌ای برای باز کردنِ این فایل پیدا نشد؛ در پوشه‌ی دانلودِ گوشی هست.", true)
        }
    }

    /* ---------- ارسال ---------- */

    private fun pickFile() {
        // The picked file comes back in onActivityResult under REQ_FILE.
        val pick = Intent(Intent.ACTION_GET_CONTENT)
        pick.addCategory(Intent.CATEGORY_OPENABLE)
        pick.type = "*/*"   // هر نوع فایلی
        try {
            @Suppress("DEPRECATION") startActivityForResult(pick, REQ_FILE)
        } catch (e: Exception) {
            Snack.show(this, "برنامه‌ای برای انتخابِ فایل پیدا نشد.", true)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other requests, cancelled picks and results without a URI are ignored.
        if (requestCode != REQ_FILE || resultCode != RESULT_OK || uri == null) return
        val (fileName, size) = Share.describe(this, uri)
        // this.data is the list response, since the parameter of the same name shadows it; with no
        // limits loaded max is 0 and the size cap is skipped.
        val max = this.data?.optJSONObject("limits")?.optLong("max_bytes") ?: 0L
        if (size <= 0L) { say("اندازه‌ی این فایل معلوم نشد یا خالی است؛ فایلِ دیگری انتخاب کن.", true)
            render(); return }
        // For example a 30 MB file against a 20 MB cap is refused with both sizes shown, before
        // any user is picked.
        if (max > 0 && size > max) { say("«" + fileName + "» " + Share.size(size) +
            " است و از سقفِ تو (" + Share.size(max) + ") بیشتر است.", true); render(); return }

        // The callback receives the chosen user, their display name and an optional note; setting
        // sending makes render() show the progress card and hide the send buttons.
        UserPicker.show(this, uiBuilder, palette, "این فایل را برای چه کسی می‌فرستی؟",
            fileName + " · " + Share.size(size), false) { user, userName, note ->
            sending = fileName; say("", false); render()
            Thread {
                var err: String? = null
                try {
                    Share.send(applicationContext, uri, fileName, size, user, note) { sent, total ->
                        runOnUiThread {
                            // Progress is drawn only when both current send views exist.
                            sendBar?.let { sendText?.let { t -> setProgress(it to t, sent, total) } }
                        }
                    }
                }
                catch (e: Agent.Fail) { err = e.message }
                catch (e: Exception) { err = "فرستاده نشد." }
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    // The send views are cleared so later progress callbacks, if any, find nothing
                    // to update.
                    sending = ""; sendBar = null; sendText = null
                    if (err != null) say("فرستاده نشد: " + err, true)
                    else { say("«" + fileName + "» برای " + userName + " فرستاده شد ✓ و در «فرستاده‌ها» هست.", false)
                        // After a successful send the screen switches to the outgoing box and
                        // reloads it, so the new entry appears; a failure leaves the box
                        // unchanged.
                        box = "out"; this.data = null }
                    render(); load()
                }
            }.start()
        }
    }

    /**
     * REQ_FILE links the request in pickFile() to onActivityResult(); intent() builds the intent
     * that opens this screen.
     */
    companion object {
        private const val REQ_FILE = 4201
        fun intent(ctx: Context) = Intent(ctx, ShareActivity::class.java)
    }
}
