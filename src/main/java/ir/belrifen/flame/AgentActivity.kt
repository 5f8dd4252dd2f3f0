/*
 * One conversation with the assistant through Agent: the thread's messages, a box to send, and the
 * running task's events over the task stream (AgentActivityWebSocketListener), which fill in the
 * answer as it comes, ask questions to answer, or ask the phone to run file tools (PhoneFs) on the
 * folder the user opened for a new thread. A running task can be stopped, and the latest finished
 * one's file changes undone. All state is touched on the main thread; a dropped stream is opened
 * again after the events already seen, up to five times.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class AgentActivity : Activity() {
    /** One message: the user's (mine) or the assistant's answer to task, built from its events. */
    class Msg(val mine: Boolean, var text: String = "", var task: String = "") {
        /**
         * Highest event seq applied to this message; connect passes it to Agent.streamUrl so a
         * reopened stream resumes after the events already folded in.
         */
        var seq = 0L
        var status = ""          // "" while running, then the end event's status
        /**
         * The end event's code, shown through Agent.failText when status is "failed".
         */
        var code = ""
        var repo = ""
        /**
         * The pending question event; msgView turns its options into buttons, and both answer()
         * and the end event clear it so the buttons disappear.
         */
        var ask: JSONObject? = null
        /**
         * Queued local_tool events, waiting for runPhoneTools, which copies and empties this list.
         */
        val tools = ArrayList<JSONObject>()
        /**
         * Count of files the task changed; the undo link appears only when this is above zero.
         */
        var files = 0
        var undone = false
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the folder picker's reply.
         */
        private const val REQ_FOLDER = 4203
        /**
         * An empty thread id opens a new conversation: the folder button and the list of earlier
         * threads show, and the first send creates the thread.
         */
        fun intent(ctx: Context, thread: String): Intent = Intent(ctx, AgentActivity::class.java).putExtra("thread", thread)
    }

    val main = Handler(Looper.getMainLooper())
    /**
     * Bumped by closeSocket; connect, the listener and dropped each carry the value current when
     * they began, and any callback with an older value is ignored, so a replaced stream cannot
     * reconnect or change state.
     */
    var wsGen = 0
    /**
     * Consecutive reconnect tries; send resets it to 0, any value above 0 switches the bar's text,
     * and past 5 retries stop.
     */
    var wsAttempt = 0
    var threadRepo = ""
    private var socket: WebSocket? = null
    private lateinit var p: Palette
    private lateinit var ui: Ui
    private lateinit var column: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var title: TextView
    private lateinit var repoChip: TextView
    private lateinit var bar: LinearLayout
    private lateinit var barText: TextView
    private lateinit var folderButton: TextView
    private lateinit var input: EditText
    /**
     * Empty until the first send returns a thread id; load, render and send all branch on whether
     * it is empty.
     */
    private var thread = ""
    private val msgs = ArrayList<Msg>()
    /**
     * Earlier threads, loaded only while thread is empty.
     */
    private var recent: JSONArray? = null
    /**
     * One error line shown at the bottom of the column; send clears it.
     */
    private var note = ""
    /** The phone folder of this thread: {"id", "name", "uri"}. */
    private var folder: JSONObject? = null
    /**
     * A single shared Runnable, so scheduleRender and render can remove a pending render before
     * queueing or drawing.
     */
    private val renderer = Runnable { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = Themes.resolve(this)
        ui = Ui(this, p)
        window.statusBarColor = p.bg
        window.navigationBarColor = p.bg
        thread = intent.getStringExtra("thread") ?: ""
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(p.bg); fitsSystemWindows = true }
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(8), ui.dp(6), ui.dp(12), ui.dp(6)) }
        header.addView(ui.linkButton("‹", 0) { finish() }.apply { textSize = 26f; contentDescription = "بازگشت" },
            LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
        title = ui.text("دستیار", 17f, p.text, bold = true)
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        repoChip = ui.text("", 12f, p.accent).apply { visibility = View.GONE }
        header.addView(repoChip)
        root.addView(header)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(16)) }
        scroll = ScrollView(this).apply { addView(column) }
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(16), 0, ui.dp(16), 0) }
        barText = ui.text("", 13f, p.muted)
        bar.addView(barText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(ui.linkButton("توقف", 0) { cancel() })
        root.addView(bar)
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(10)) }
        folderButton = ui.linkButton("📁", 0) { pickFolder() }.apply { contentDescription = "پوشه‌ی گوشی" }
        row.addView(folderButton, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)))
        input = EditText(this).apply { hint = "پیامت به دستیار"; setTextColor(p.text); setHintTextColor(p.muted); maxLines = 5 }
        row.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(ui.linkButton("ارسال", 0) { send() })
        root.addView(row)
        setContentView(root)

        // The check comes after setContentView; the return keeps load from running once finish()
        // has been called.
        if (!Prefs.isPaired(this)) { Snack.show(this, "اول وارد حسابت شو."); finish(); return }
        Api.setInstallId(Prefs.installId(this))
        folder = Agent.phoneFolderOf(this, thread)
        render()
        load()
    }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop(this) }
    override fun onDestroy() { closeSocket(); main.removeCallbacksAndMessages(null); super.onDestroy() }

    /** A thread's tasks become message pairs; finished answers are rebuilt from their events. */
    private fun load() {
        // The thread id is captured so the posted result can be dropped if thread has changed by
        // the time it arrives.
        val ctx = applicationContext
        val which = thread
        Thread {
            var err: String? = null
            var list: JSONArray? = null
            var name = ""
            val loaded = ArrayList<Msg>()
            try {
                // With no thread yet, only the list of earlier threads is fetched.
                if (which.isEmpty()) list = Agent.threads(ctx)
                else {
                    val t = Agent.thread(ctx, which)
                    name = t.optString("title")
                    val tasks = t.optJSONArray("tasks") ?: JSONArray()
                    for (i in 0 until tasks.length()) {
                        val o = tasks.getJSONObject(i)
                        loaded.add(Msg(true, o.optString("input")))
                        val m = Msg(false, task = o.optString("id"))
                        m.files = o.optJSONArray("files")?.length() ?: 0
                        m.undone = o.optBoolean("undone")
                        // Finished tasks are replayed from seq 0 on this worker thread; their Msg
                        // is not yet in msgs, so the main thread cannot see it until the post.
                        // Running tasks stay empty and are filled by the stream.
                        if (o.optString("status") != "running") Agent.events(ctx, m.task, 0).forEach { onEvent(m, it) }
                        loaded.add(m)
                    }
                }
            } catch (e: Agent.Fail) { err = e.message } catch (e: Exception) { err = "گفتگو گرفته نشد." }
            main.post {
                // Drops the result if the activity is gone or a send has since set a different
                // thread.
                if (isDestroyed || which != thread) return@post
                if (err != null) note = err!!
                recent = list
                if (name.isNotEmpty()) title.text = name
                // On error the current msgs are kept, so a message just sent is not wiped.
                if (which.isNotEmpty() && err == null) { msgs.clear(); msgs.addAll(loaded) }
                // Only the last task still without an end status is reconnected; its seq is 0
                // here, so the stream starts from its first event.
                msgs.lastOrNull { it.task.isNotEmpty() && it.status.isEmpty() }?.let { connect(it) }
                render()
            }
        }.start()
    }

    private fun render() {
        // Cancels a pending scheduled render, since this pass already covers it.
        main.removeCallbacks(renderer)
        column.removeAllViews()
        // A folder can only be picked before the thread exists, because send binds it to the
        // thread on the first message.
        folderButton.visibility = if (thread.isEmpty()) View.VISIBLE else View.GONE
        if (thread.isEmpty() && msgs.isEmpty()) {
            column.addView(ui.text("از دستیار بپرس یا کاری بخواه. با 📁 یک پوشه‌ی گوشی را باز کن تا روی فایل‌هایش کار کند.",
                13f, p.muted, top = 8))
            folder?.let { column.addView(ui.text("📁 " + it.optString("name"), 13f, p.accent, top = 8)) }
            val r = recent
            if (r != null && r.length() > 0) column.addView(ui.text("گفتگوهای پیشین", 14f, p.text, bold = true, top = 16))
            for (i in 0 until (r?.length() ?: 0)) {
                val t = r!!.getJSONObject(i)
                // Opening an earlier thread starts a new AgentActivity for it and closes this one.
                column.addView(ui.linkButton(t.optString("title"), 6) { startActivity(intent(this, t.optString("id"))); finish() })
            }
        }
        // Only the newest assistant message may offer the undo link.
        val lastTask = msgs.lastOrNull { it.task.isNotEmpty() }
        for (m in msgs) column.addView(msgView(m, m === lastTask))
        if (note.isNotEmpty()) column.addView(ui.text(note, 14f, p.danger, top = 10))
        paintBar()
        // Posted so the scroll happens after the new views are laid out.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun msgView(m: Msg, last: Boolean): View {
        val card = ui.card(10, 12)
        if (m.mine) {
            card.background = ui.rounded(p.surface, 18, p.accent, 1)
            card.addView(ui.text(m.text, 15f, p.text))
            return card
        }
        // While running with no text yet, the card shows "…"; once finished with no text, it stays
        // empty.
        card.addView(ui.text(m.text.ifEmpty { if (m.status.isEmpty()) "…" else "" }, 15f, p.text))
        m.ask?.let { q ->
            card.addView(ui.text(q.optString("text"), 14f, p.accent, bold = true, top = 8))
            val options = q.optJSONArray("options") ?: JSONArray()
            for (i in 0 until options.length()) card.addView(ui.action(options.getString(i), null, false, 6) { answer(m, q, options.getString(i)) })
        }
        when (m.status) {
            "failed" -> card.addView(ui.text(Agent.failText(m.code), 13f, p.danger, top = 6))
            "cancelled" -> card.addView(ui.text("متوقف شد.", 13f, p.muted, top = 6))
        }
        if (m.undone) card.addView(ui.text("تغییرهای این پیام برگردانده شد.", 13f, p.muted, top = 6))
        else if (last && m.status.isNotEmpty() && m.files > 0)
            card.addView(ui.linkButton("↩️ برگرداندنِ تغییرِ " + Wallet.fa(m.files.toString()) + " فایل", 6) { undo(m) })
        return card
    }

    /**
     * A 50 ms debounce: a burst of stream events collapses into one render.
     */
    fun scheduleRender() { main.removeCallbacks(renderer); main.postDelayed(renderer, 50) }

    fun paintBar() {
        // The stop bar shows while any task has no end status yet.
        bar.visibility = if (msgs.any { it.task.isNotEmpty() && it.status.isEmpty() }) View.VISIBLE else View.GONE
        barText.text = if (wsAttempt > 0) "اتصال قطع شد؛ دوباره وصل می‌شوم…" else "دستیار در حالِ کار است…"
    }

    fun paintRepoChip() {
        repoChip.text = threadRepo
        repoChip.visibility = if (threadRepo.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Applies one stream event to its message. */
    fun onEvent(msg: Msg, e: JSONObject) {
        // Taking the max means a replayed or repeated event never moves the resume point
        // backwards.
        msg.seq = maxOf(msg.seq, e.optLong("seq"))
        when (e.optString("kind")) {
            "text" -> msg.text += e.optString("text")
            "repo" -> msg.repo = e.optString("repo")
            "question" -> msg.ask = e
            "local_tool" -> msg.tools.add(e)
            "end" -> { msg.status = e.optString("status"); msg.code = e.optString("code"); msg.ask = null }
        }
    }

    /** Runs the phone tools the task asked for on this thread's folder and hands back each output. */
    fun runPhoneTools(msg: Msg) {
        // Copying and then clearing means tools that arrive later are not run twice; the copied
        // calls run in order on one worker thread.
        val calls = ArrayList(msg.tools); msg.tools.clear()
        val tree = folder?.optString("uri")?.let { Uri.parse(it) }
        val ctx = applicationContext
        Thread {
            for (c in calls) {
                // With no folder open, each call still gets a result: an error text sent back
                // through toolResult.
                val out = if (tree == null) "error: no phone folder is open for this conversation"
                    else PhoneFs(ctx, tree).run(c.optString("name"), c.optJSONObject("args") ?: JSONObject())
                try { Agent.toolResult(ctx, msg.task, c.optString("request_id"), out) }
                catch (e: Exception) { main.post { note = e.message ?: ""; scheduleRender() } }
            }
        }.start()
    }

    /** After a task ends: how many files it changed, for the undo link. */
    fun refreshChanges() {
        // Reads only the newest task, the one the undo link belongs to.
        val m = msgs.lastOrNull { it.task.isNotEmpty() } ?: return
        val ctx = applicationContext
        Thread {
            // Any failure is silently ignored and leaves the count unchanged.
            val t = try { Agent.task(ctx, m.task) } catch (_: Exception) { null } ?: return@Thread
            main.post { m.files = t.optJSONArray("files")?.length() ?: 0; m.undone = t.optBoolean("undone"); scheduleRender() }
        }.start()
    }

    private fun connect(m: Msg) {
        // closeSocket bumps wsGen first, so the generation captured on the next line belongs to
        // this attempt alone.
        closeSocket()
        val gen = wsGen
        val ctx = applicationContext
        Thread {
            val url = try { Agent.streamUrl(ctx, m.task, m.seq) } catch (_: Exception) { null }
            main.post {
                if (gen != wsGen || isDestroyed) return@post
                // Failing to get a URL goes through dropped with code 0, so it follows the same
                // delayed retries as a lost stream.
                if (url == null) { dropped(m, gen, 0); return@post }
                // Api.local lets flame.server redirect the stream host as well.
                socket = wsClient.newWebSocket(Request.Builder().url(Api.local("https://$url")).build(),
                    AgentActivityWebSocketListener(this, gen, m))
            }
        }.start()
    }

    fun closeSocket() {
        // The bump comes before close, so the close callback of this socket carries an outdated
        // generation and dropped ignores it.
        wsGen++
        socket?.close(1000, null)
        socket = null
    }

    /** Called on OkHttp's thread when the stream closes or fails. */
    fun dropped(msg: Msg, generation: Int, code: Int) {
        main.post {
            // Ignored if a newer connect or close has happened, the activity is gone, or the task
            // already ended, which covers the normal close after the end event.
            if (generation != wsGen || isDestroyed || msg.status.isNotEmpty()) return@post
            socket = null
            // On 401, Agent.dropToken runs before the retry.
            if (code == 401) Agent.dropToken()
            wsAttempt++
            if (wsAttempt <= 5) main.postDelayed({ if (generation == wsGen) connect(msg) }, 1000L * wsAttempt)
            else note = "اتصال به دستیار برقرار نشد؛ بعداً دوباره باز کن."
            scheduleRender()
        }
    }

    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        // Only one task may run at a time in a conversation.
        if (msgs.any { it.task.isNotEmpty() && it.status.isEmpty() }) { Snack.show(this, "پیامِ قبلی هنوز در جریان است.", true); return }
        input.setText("")
        note = ""
        val mine = Msg(true, text)
        // The user's message shows at once; on failure it is removed and its text goes back into
        // the input.
        msgs.add(mine); render()
        val ctx = applicationContext
        // Only the first message of a new thread carries the folder id, which is bound to the
        // returned thread afterwards.
        val first = thread.isEmpty()
        val f = folder
        Thread {
            val r = try { Agent.send(ctx, text, thread, "agent", phoneFolder = if (first) f?.optString("id") ?: "" else "") }
                catch (e: Exception) { e }
            main.post {
                if (isDestroyed) return@post
                if (r is Exception) { msgs.remove(mine); input.setText(text); note = r.message ?: "فرستاده نشد."; render(); return@post }
                r as JSONObject
                // Keeps the current thread id if the reply has none.
                thread = r.optString("thread", thread)
                if (first) { title.text = text.take(40); f?.let { Agent.bindPhoneFolder(ctx, thread, it.optString("id")) } }
                val m = Msg(false, task = r.optString("task"))
                msgs.add(m)
                // A fresh task starts with a clean reconnect count, so the bar shows the working
                // text again.
                wsAttempt = 0
                connect(m)
                render()
            }
        }.start()
    }

    private fun cancel() {
        val m = msgs.lastOrNull { it.task.isNotEmpty() && it.status.isEmpty() } ?: return
        // Nothing changes locally; the message shows as stopped only when the stream delivers the
        // end event with status "cancelled".
        background { Agent.cancel(it, m.task) }
    }

    private fun answer(m: Msg, q: JSONObject, option: String) {
        // The buttons are removed before the call, so the question can be answered only once from
        // this screen.
        m.ask = null; render()
        background { Agent.answer(it, m.task, q.optString("request_id"), option) }
    }

    /**
     * Runs through background, so an undo failure appears as a snack and the message stays not
     * undone.
     */
    private fun undo(m: Msg) = background { ctx ->
        val n = Agent.undo(ctx, m.task)
        main.post { m.undone = true; Snack.show(this, Wallet.fa(n.toString()) + " فایل برگشت."); render() }
    }

    /** Runs a call off the main thread and shows its failure. */
    private fun background(call: (Context) -> Unit) {
        val ctx = applicationContext
        Thread {
            // The failure snack is skipped if the activity was destroyed in the meantime.
            try { call(ctx) } catch (e: Exception) { main.post { if (!isDestroyed) Snack.show(this, e.message ?: "انجام نشد.", true) } }
        }.start()
    }

    private fun pickFolder() {
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // If no app can handle the tree picker, startActivityForResult throws and a snack explains
        // it.
        try { @Suppress("DEPRECATION") startActivityForResult(pick, REQ_FOLDER) }
        catch (e: Exception) { Snack.show(this, "برنامه‌ای برای انتخابِ پوشه پیدا نشد.", true) }
    }

    /** The picked tree is kept with a lasting grant and listed among this phone's folders. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQ_FOLDER || resultCode != RESULT_OK || uri == null) return
        try { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        catch (_: SecurityException) {}
        val id = DocumentsContract.getTreeDocumentId(uri)
        // The name is the part after the last ':' and then after the last '/'. For example, the id
        // "primary:Documents/notes" gives "notes"; an empty result falls back to the whole id.
        val f = JSONObject().put("id", id).put("name", id.substringAfterLast(':').substringAfterLast('/').ifEmpty { id }).put("uri", uri.toString())
        // The folder is added to the saved list of this phone's folders, then becomes this
        // screen's folder.
        Agent.savePhoneFolders(this, Agent.phoneFolders(this).put(f))
        folder = f
        render()
    }
}
